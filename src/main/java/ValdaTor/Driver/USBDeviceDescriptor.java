package ValdaTor.Driver;

/**
 * The fields of the USB device descriptor the sensors read.
 */
public class USBDeviceDescriptor {
    public int idVendor;
    public int idProduct;
    public int bcdDevice;
}
