package com.melrizo.camera;

/**
 * What every camera of a device shares: the native interface, the device handle and channel, and
 * access to the device's registers.
 */
public class BaseCamera {
    protected AlCamNative camNative;
    protected long handle;
    protected int channel;
    protected boolean use;
    protected AlCameraDevice device;

    protected BaseCamera(AlCamNative nat, int ch, boolean use, long id, AlCameraDevice device) {
        this.camNative = nat;
        this.channel = ch;
        this.use = use;
        this.handle = id;
        this.device = device;
    }

    /**
     * Takes access to the device; true when it was free. Give it back with releaseAccess.
     */
    protected boolean isAvailable() {
        return device.access.tryAcquire();
    }

    protected void releaseAccess() {
        device.access.release();
    }
}
