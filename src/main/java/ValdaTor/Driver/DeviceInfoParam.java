/*
 * Plain holder that a sensor's getDeviceInfo fills in place; the caller allocates it and reads the
 * fields afterwards.
 */
package ValdaTor.Driver;

/**
 * What getDeviceInfo reports about an opened sensor.
 */
public class DeviceInfoParam {
    public int deviceID;
    /**
     * Sixteen bytes; the tests compare the serial on its first fifteen.
     */
    public byte[] deviceSN = new byte[16];
    public int comPort;
    public int comSpeed;
    public int imageWidth;
    public int imageHeight;
    public int contrast;
    public int brightness;
    public int gain;
    public int imageDPI;
    public long FWVersion;
}
