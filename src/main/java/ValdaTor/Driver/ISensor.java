package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Base of the fingerprint sensors: the calls a caller and the capture sessions make on any
 * sensor, and what the sensors share (error code, context, USB device).
 */
public abstract class ISensor {
    /** 1: a finger is detected by the touch chip; 2: by capturing. */
    public static final int DETECT_FINGER_BY_TOUCH_CHIP = 1;

    protected long m_ErrorCode;
    protected boolean m_UseSensor_LED;
    private Context m_applicationContext;
    private SGUsbInterface m_usbInterface;

    public Context getApplicationContext() {
        return m_applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        m_applicationContext = applicationContext;
    }

    /** The USB device this sensor opens; null until the caller hands one in. */
    public SGUsbInterface getSGUsbInterface() {
        return m_usbInterface;
    }

    public void setSGUsbInterface(SGUsbInterface usbInterface) {
        m_usbInterface = usbInterface;
    }

    /**
     * Fills bcdDevice from the USB device's version string, which Android builds from it ("1.01"
     * is 0x0101). Returns 2 without a device.
     */
    public long getDeviceDescriptor(USBDeviceDescriptor pDescr) {
        if (m_usbInterface == null || m_usbInterface.getDevice() == null)
            return 2;
        UsbDevice device = m_usbInterface.getDevice();
        String version = device.getVersion();
        if (version != null && version.contains(".")) {
            String[] parts = version.split("\\.");
            pDescr.bcdDevice = (Integer.parseInt(parts[0], 16) << 8) | Integer.parseInt(parts[1], 16);
        }
        return 0;
    }

    /** The firmware version (bcdDevice), or 0 when the descriptor can't be read. */
    public long getFirmwareVersion() {
        USBDeviceDescriptor descriptor = new USBDeviceDescriptor();
        if (getDeviceDescriptor(descriptor) != 0)
            return 0;
        return descriptor.bcdDevice;
    }

    public int HowToDetectFinger() {
        return DETECT_FINGER_BY_TOUCH_CHIP;
    }

    /**
     * True when the image centre shows ridges: its gray levels spread wider than a blank platen's.
     * A higher level asks for more contrast.
     */
    public boolean jniIsFingerprintImage(int nWidth, int nHeight, byte[] image, int nLevel) {
        if (image == null || image.length < nWidth * nHeight || nWidth <= 0 || nHeight <= 0)
            return false;
        long sum = 0, sumSquares = 0;
        int count = 0;
        for (int y = nHeight / 4; y < nHeight * 3 / 4; y++) {
            for (int x = nWidth / 4; x < nWidth * 3 / 4; x++) {
                int v = image[y * nWidth + x] & 0xFF;
                sum += v;
                sumSquares += (long) v * v;
                count++;
            }
        }
        double mean = (double) sum / count;
        double variance = (double) sumSquares / count - mean * mean;
        return Math.sqrt(variance) > 8 + 2 * Math.max(nLevel, 0);
    }

    public long resetCMOSImager() {
        return resetDevice(0);
    }

    public long resetDevice(long dwTimeout) {
        return NotSupportedCode();
    }

    public long setIRLedOn() {
        return setIRLedOnEx(true);
    }

    protected long setIRLedOnEx(boolean bOn) {
        return NotSupportedCode();
    }

    protected long vxdSetIrLedOn(boolean bOn) {
        return setIRLedOnEx(bOn);
    }

    public long setLedOn(boolean bOn) {
        return setLedOnEx(bOn);
    }

    public long getFirmwareSHA256Hash(byte[] pHashBuffer) {
        return NotSupportedCode();
    }

    public boolean GetAcquisitionMode() {
        return false;
    }

    public long getStatusOfTouchChipEx(boolean[] pbFingerOn) {
        return getStatusOfTouchChip(pbFingerOn);
    }

    private long NotSupportedCode() {
        m_ErrorCode = 61;
        return 61;
    }

    public abstract long close();

    public abstract long openDevice(long dwParam);

    public abstract long closeDevice();

    public abstract long dumpFrame();

    public abstract long getDeviceInfo(DeviceInfoParam pDeviceInfo);

    public abstract long getImage(byte[] pImage);

    public abstract long getLiveImageEx(byte[] pImage, long dwTimeout, long dwParam1, long dwParam2);

    public abstract long captureImage(byte[] pImage, boolean bFlag1, boolean bFlag2, int[] pnWidth, int[] pnHeight, boolean[] pbFlag);

    public abstract long captureImage(byte[] pImage, boolean bFlag1, int[] pnWidth, int[] pnHeight, boolean[] pbFlag);

    public abstract long setBrightnessEx(int nBrightness, boolean bFlag);

    public abstract long setExposureEx(long dwExposure, long dwParam);

    protected abstract long setLedOnEx(boolean bOn);

    public abstract long getStatusOfIRLed(boolean[] pbOn);

    public abstract long getStatusOfTouchChip(boolean[] pbFingerOn);

    public abstract void writeData(byte nDataCode, byte bData);

    public abstract byte readData(byte nDataCode);

    public abstract long SetGetData(int nId, byte[] pBuffer);

    public abstract long WriteFWData(byte[] pData, int nLength, boolean bWrite);

    public abstract long WriteFWData(int nOffset, byte[] pData, int nLength, boolean bWrite);

    protected abstract long vxdReadSerialNum(byte[] pSerialNum);
}
