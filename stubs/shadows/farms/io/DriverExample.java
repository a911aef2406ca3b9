// Example caller of the ValdaTor.Driver library, run under Robolectric apart from the tests: plugs in an
// FDU10A (the device stand-in given a serial number, a firmware record and a finger on the platen),
// then opens the sensor, prints its info, captures an image and closes it.
// Run: mvn -B test -Dtest=DriverExample -Dsurefire.failIfNoSpecifiedTests=false
package farms.io;

import android.hardware.usb.UsbDevice;

import com.melrizo.alcamsdk.ValdaTorDevice;

import ValdaTor.Driver.DeviceInfoParam;
import ValdaTor.Driver.Fdu10aISensor;
import ValdaTor.Driver.SGUsbInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DriverExample {
    @Test
    public void captureAFingerprint() {
        // The user's side: a USB device with the FDU10A's product id, its EEPROM holding the serial
        // number (a byte in every other byte) and the firmware record (a 1000 x 700 frame window,
        // exposure 800, gain 70), and a finger on the platen.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x1162);
        ReflectionHelpers.setField(device, "mProductId", 9472);
        ReflectionHelpers.setField(device, "mVersion", "1.01");
        ValdaTorDevice.Hardware hw = ValdaTorDevice.hardware(device.getDeviceName());
        String serial = "U10A00000000042";
        for (int i = 0; i < serial.length(); i++) {
            hw.eeprom[9472 + 2 * i] = (byte) serial.charAt(i);
            hw.eeprom[9473 + 2 * i] = 0;
        }
        byte[] record = new byte[5926];
        int[][] fields = {{10, 1000}, {12, 700}, {14 + 26 * 36 * 6, 800}};
        for (int[] field : fields) {
            record[field[0]] = (byte) field[1];
            record[field[0] + 1] = (byte) (field[1] >> 8);
        }
        record[14 + 26 * 36 * 6 + 2] = 70;
        System.arraycopy(record, 0, hw.eeprom, 9502, record.length);
        hw.fingerOn = true;

        // The caller.
        Fdu10aISensor sensor = new Fdu10aISensor(RuntimeEnvironment.getApplication());
        sensor.setSGUsbInterface(new SGUsbInterface(device));
        System.out.println("openDevice: " + sensor.openDevice(0));
        DeviceInfoParam info = new DeviceInfoParam();
        sensor.getDeviceInfo(info);
        System.out.println("serial: " + new String(info.deviceSN).trim() + ", image: " + info.imageWidth + " x " + info.imageHeight);
        byte[] image = new byte[info.imageWidth * info.imageHeight];
        long result = sensor.getImage(image);
        long sum = 0;
        for (byte b : image) sum += b & 0xFF;
        System.out.println("getImage: " + result + ", " + image.length + " bytes, mean gray " + sum / image.length);
        System.out.println("closeDevice: " + sensor.closeDevice() + ", close: " + sensor.close());
    }
}
