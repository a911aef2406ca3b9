/*
 * Describes one camera stream and turns its pixel format code into a readable name.
 */
package com.melrizo.camera;

/**
 * One stream the camera offers; the native side fills these fields.
 */
public class StreamConfig {
    public static final int FORMAT_YUV = 6;
    public static final int FORMAT_MJPEG = 16;

    public int streamId;
    public int format;
    public int width;
    public int height;
    public int fps;

    /**
     * Only two codes have names: 6 gives "YUV", 16 gives "MJPEG", and any other value, such as 3,
     * gives "UNKNOWN(3)".
     */
    public static String getFormatString(int format) {
        switch (format) {
            case FORMAT_YUV:
                return "YUV";
            case FORMAT_MJPEG:
                return "MJPEG";
            default:
                return "UNKNOWN(" + format + ")";
        }
    }
}
