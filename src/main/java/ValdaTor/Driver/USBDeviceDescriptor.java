package ValdaTor.Driver;

/**
 * The field of the USB device descriptor the sensors read.
 */
public class USBDeviceDescriptor {
    public int bcdDevice;
}
