/*
 * Tests the big-endian conversions and the checks CompressibleDevice applies to a compressed
 * firmware record, running the FDU08A sensor on SensorRig's simulated hardware under Robolectric.
 * As the cases build it, the header's first byte is the compression type and its third the
 * compressed length; a header that fails any check reads back as an erased record.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrizo.alcamsdk.ValdaTorDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    private static final int SIZE = 64;

    @Test
    public void dataConversionIsBigEndian() {
        // Most significant byte first: 0x12,0x34 gives 0x1234, and 0xFF,0xFE gives the signed
        // short -2.
        assertEquals(0x1234, DataConversion.toShort(new byte[] {0x12, 0x34}));
        assertEquals(-2, DataConversion.toShort(new byte[] {(byte) 0xFF, (byte) 0xFE}));
        assertEquals(0x01020304, DataConversion.toInt(new byte[] {1, 2, 3, 4}));
        // 258 is 0x00000102, so the bytes are 0, 0, 1, 2.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, DataConversion.toBytes(258));
        // 1.0 as an IEEE 754 double is 0x3FF0000000000000.
        assertArrayEquals(new byte[] {0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0}, DataConversion.toBytes(1.0));
    }

    /** What CompressibleDevice reads from the FDU08A's user space after the header is written. */
    private byte[] read(byte[] header, byte[] data) {
        Fdu08aISensor sensor = new Fdu08aISensor(RuntimeEnvironment.getApplication());
        ValdaTorDevice.Hardware hw = SensorRig.plugIn(sensor, SensorRig.PID_FDU08A);
        sensor.openDevice(0);
        // The user record starts at EEPROM offset 0x2500, header first and compressed bytes right
        // after it.
        System.arraycopy(header, 0, hw.eeprom, 0x2500, header.length);
        System.arraycopy(data, 0, hw.eeprom, 0x2500 + header.length, data.length);
        byte[] out = new byte[SIZE];
        // The read itself succeeds with 0 even when the header is rejected; only the bytes differ.
        assertEquals(0, new CompressibleDevice(sensor, SIZE).WriteFWData(0, out, SIZE, false));
        return out;
    }

    @Test
    public void compressedRecordHeaderIsChecked() {
        byte[] record = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) record[i] = (byte) (i % 5);
        byte[] data = SensorRig.lzw(record);
        byte[] erased = new byte[SIZE];
        // A rejected record reads as all 0xFF bytes, like erased EEPROM.
        Arrays.fill(erased, (byte) 0xFF);

        // Type 1 with the true compressed length decodes to the original 64 bytes.
        assertArrayEquals(record, read(new byte[] {1, 0, (byte) data.length, 0, 0, 0}, data));
        // Another compression type, a length past the record size, or a record that decodes short.
        assertArrayEquals(erased, read(new byte[] {2, 0, (byte) data.length, 0, 0, 0}, data));
        assertArrayEquals(erased, read(new byte[] {1, 0, SIZE + 1, 0, 0, 0}, data));
        byte[] shorter = SensorRig.lzw(Arrays.copyOf(record, SIZE - 1));
        // This data decodes to 63 bytes, one short of the 64 asked for.
        assertArrayEquals(erased, read(new byte[] {1, 0, (byte) shorter.length, 0, 0, 0}, shorter));
        // Without a device nothing is read.
        assertEquals(2, new CompressibleDevice(null, SIZE).WriteFWData(0, new byte[SIZE], SIZE, false));
    }
}
