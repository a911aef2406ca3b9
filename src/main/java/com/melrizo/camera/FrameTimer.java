package com.melrizo.camera;

/**
 * Measures the time between frames, in nanoseconds.
 */
public class FrameTimer {
    private long startNanos;

    public void start() {
        startNanos = System.nanoTime();
    }

    public void reset() {
        start();
    }

    public long elapsed() {
        return System.nanoTime() - startNanos;
    }
}
