// Stand-in for the USB camera and its native interface (a device that can't be had here): a
// camera with a YUV and an MJPEG stream, frames with a serial number and a timestamp while a
// stream runs, and registers that XuRegWrite sets. Results follow the native convention: 0 or a
// length on success, a negative code on failure.
package com.melrizo.camera;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlCamNative {
    static final int CLOCK_FREQUENCY = 90000;
    static final int ERR_INVALID_PARAM = -3;
    static final int ERR_NOT_STREAMING = -5;

    private final int[][] configs;
    private final Set<Integer> streaming = new HashSet<>();
    private final Map<Integer, int[]> resolutions = new HashMap<>();
    private final long startNanos = System.nanoTime();
    private int serial = 0;
    /** Register address to the bytes last written there. */
    public final Map<Integer, byte[]> registers = new HashMap<>();

    /** A camera with both formats: stream 0 YUV 640x480, stream 1 MJPEG 1280x720. */
    public AlCamNative() {
        this(new int[][] {{0, StreamConfig.FORMAT_YUV, 640, 480, 30}, {1, StreamConfig.FORMAT_MJPEG, 1280, 720, 30}});
    }

    /** Each config is {streamId, format, width, height, fps}. */
    public AlCamNative(int[][] configs) {
        this.configs = configs;
    }

    public int nativeGetStreamConfig(StreamConfig[] out, int[] num, int max, long handle, int channel) {
        int count = Math.min(max, configs.length);
        for (int i = 0; i < count; i++) {
            out[i].streamId = configs[i][0];
            out[i].format = configs[i][1];
            out[i].width = configs[i][2];
            out[i].height = configs[i][3];
            out[i].fps = configs[i][4];
        }
        num[0] = count;
        return 0;
    }

    public synchronized int nativeSetResolution(int streamId, int width, int height, int format, int fps, long handle, int channel) {
        for (int[] config : configs) {
            if (config[0] == streamId && config[1] == format && config[2] == width && config[3] == height) {
                resolutions.put(streamId, new int[] {width, height, format});
                return 0;
            }
        }
        return ERR_INVALID_PARAM;
    }

    public synchronized int nativeStartStreaming(int streamId, long handle, int channel) {
        if (!resolutions.containsKey(streamId)) return ERR_INVALID_PARAM;
        streaming.add(streamId);
        return 0;
    }

    public synchronized int nativeStopStreaming(int streamId, long handle, int channel) {
        return streaming.remove(streamId) ? 0 : ERR_NOT_STREAMING;
    }

    /** Fills one frame: YUYV bytes, or an MJPEG-marked payload; returns its length. */
    public synchronized int nativeGetFrameOnce(int streamId, byte[] buffer, int[] serialIds, int[] pts, int time, long handle, int channel) {
        if (!streaming.contains(streamId)) return ERR_NOT_STREAMING;
        int[] resolution = resolutions.get(streamId);
        int length = resolution[2] == StreamConfig.FORMAT_YUV ? resolution[0] * resolution[1] * 2 : resolution[0] * resolution[1] / 8;
        if (buffer.length < length) return ERR_INVALID_PARAM;
        serial++;
        for (int i = 0; i < length; i++) {
            buffer[i] = (byte) (serial + i);
        }
        if (resolution[2] == StreamConfig.FORMAT_MJPEG) {
            buffer[0] = (byte) 0xFF;
            buffer[1] = (byte) 0xD8;
            buffer[length - 2] = (byte) 0xFF;
            buffer[length - 1] = (byte) 0xD9;
        }
        serialIds[0] = serial;
        pts[0] = (int) ((System.nanoTime() - startNanos) * CLOCK_FREQUENCY / 1000000000L);
        return length;
    }

    public int getDeviceClockFrequency(int[] out, int channel) {
        out[0] = CLOCK_FREQUENCY;
        return 0;
    }

    public synchronized int XuRegWrite(int channel, short regAddr, short regLen, byte[] data) {
        if (data.length < regLen) return ERR_INVALID_PARAM;
        registers.put((int) regAddr, java.util.Arrays.copyOf(data, regLen));
        return 0;
    }
}
