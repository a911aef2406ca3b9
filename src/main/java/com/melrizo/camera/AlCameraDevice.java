package com.melrizo.camera;

import java.util.concurrent.Semaphore;

/**
 * An opened camera device: its native interface, handle and channel. getImage gives its video
 * camera.
 */
public class AlCameraDevice {
    final Semaphore access = new Semaphore(1);
    private final AlCamNative camNative;
    private final long handle;
    private final int channel;
    private AKAVImage image;

    public AlCameraDevice(AlCamNative camNative, long handle, int channel) {
        this.camNative = camNative;
        this.handle = handle;
        this.channel = channel;
    }

    public synchronized AKAVImage getImage() {
        if (image == null) {
            image = new AKAVImage(camNative, channel, true, handle, this);
        }
        return image;
    }
}
