package com.melrizo.camera;

/**
 * A frame buffer for one stream; getVideo fills the bytes and the fields below.
 */
public class AlFrame {
    private final int streamId;
    private final byte[] frameByteArray;
    public int validBufferLength;
    public int serialId;
    public int pts;
    public int mClockFrequency;

    public AlFrame(int streamId, int bufferSize) {
        this.streamId = streamId;
        this.frameByteArray = new byte[bufferSize];
    }

    public int getStreamId() {
        return streamId;
    }

    public byte[] getFrameByteArray() {
        return frameByteArray;
    }
}
