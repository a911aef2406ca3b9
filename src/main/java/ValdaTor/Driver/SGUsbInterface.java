package ValdaTor.Driver;

import android.hardware.usb.UsbDevice;

/**
 * The USB device a caller hands to a sensor before openDevice.
 */
public class SGUsbInterface {
    private final UsbDevice m_device;

    public SGUsbInterface(UsbDevice device) {
        m_device = device;
    }

    public UsbDevice getDevice() {
        return m_device;
    }
}
