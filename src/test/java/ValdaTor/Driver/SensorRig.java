package ValdaTor.Driver;

import android.hardware.usb.UsbDevice;

import com.melrizo.alcamsdk.ValdaTorDevice;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Plays the user for the sensor tests: plugs in a USB device and sets what its hardware holds. */
final class SensorRig {
    static final int PID_FDU08A = 0x2360;
    static final int PID_FDU09A = 0x2410;
    static final int PID_FDU10A = 9472;
    private static int devices;

    private SensorRig() {
    }

    /** Hands the sensor a new USB device with the product id and firmware version 1.01. */
    static ValdaTorDevice.Hardware plugIn(ISensor sensor, int productId) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        String name = "/dev/bus/usb/001/" + (++devices);
        ReflectionHelpers.setField(device, "mName", name);
        ReflectionHelpers.setField(device, "mVendorId", 0x1162);
        ReflectionHelpers.setField(device, "mProductId", productId);
        ReflectionHelpers.setField(device, "mVersion", "1.01");
        sensor.setSGUsbInterface(new SGUsbInterface(device));
        return ValdaTorDevice.hardware(name);
    }

    /** The serial number as the sensors keep it: one byte in every other EEPROM byte. */
    static void writeSerial(ValdaTorDevice.Hardware hw, int address, String serial) {
        for (int i = 0; i < serial.length(); i++) {
            hw.eeprom[address + 2 * i] = (byte) serial.charAt(i);
            hw.eeprom[address + 2 * i + 1] = 0;
        }
    }

    /** Stores a record as CompressibleDevice reads it: type 1 and length, little-endian, then LZW data. */
    static void writeCompressedRecord(ValdaTorDevice.Hardware hw, int address, byte[] record) {
        byte[] data = lzw(record);
        byte[] header = {1, 0, (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), 0};
        System.arraycopy(header, 0, hw.eeprom, address, header.length);
        System.arraycopy(data, 0, hw.eeprom, address + header.length, data.length);
    }

    /** LZW with 12-bit codes, most significant bit first, the dictionary growing to 4096 entries. */
    static byte[] lzw(byte[] input) {
        Map<String, Integer> dictionary = new HashMap<>();
        for (int i = 0; i < 256; i++) dictionary.put(String.valueOf((char) i), i);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] bits = {0, 0};
        String current = "";
        for (byte b : input) {
            String next = current + (char) (b & 0xFF);
            if (dictionary.containsKey(next)) {
                current = next;
                continue;
            }
            emit(out, bits, dictionary.get(current));
            if (dictionary.size() < 4096) dictionary.put(next, dictionary.size());
            current = String.valueOf((char) (b & 0xFF));
        }
        if (!current.isEmpty()) emit(out, bits, dictionary.get(current));
        if (bits[1] > 0) out.write(bits[0] << (8 - bits[1]));
        return out.toByteArray();
    }

    private static void emit(ByteArrayOutputStream out, int[] bits, int code) {
        for (int b = 11; b >= 0; b--) {
            bits[0] = (bits[0] << 1) | ((code >> b) & 1);
            if (++bits[1] == 8) {
                out.write(bits[0]);
                bits[0] = 0;
                bits[1] = 0;
            }
        }
    }
}
