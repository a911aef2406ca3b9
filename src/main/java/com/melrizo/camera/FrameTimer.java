package com.melrizo.camera;

/**
 * Marks, in nanoseconds, when streaming started and when the last frame arrived.
 */
public class FrameTimer {
    private long startNanos;

    public void start() {
        startNanos = System.nanoTime();
    }

    public void reset() {
        start();
    }
}
