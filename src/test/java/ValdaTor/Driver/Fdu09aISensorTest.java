/*
 * Drives the FDU09A sensor driver against a simulated USB device under Robolectric, covering each
 * path a caller uses: opening only the matching product, device info, settings that land in
 * hardware registers, user data written into and read back from EEPROM, decoding and caching of
 * the firmware record, image capture and closing. Setup gives every test a fresh sensor and
 * device, with the serial stored every other byte from EEPROM 9472. Tests that need a firmware
 * record write it compressed at USER_SPACE before calling openDevice, because the record is read
 * when the device opens.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrizo.alcamsdk.ValdaTorDevice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Fdu09aISensorTest {
    /**
     * Fifteen characters, the same length as the slice of deviceSN compared in the info test.
     */
    private static final String SERIAL = "U30A98765432109";
    /**
     * EEPROM offset of the firmware record; WriteFWData addresses count from here, so address
     * 40000 lands at byte 49518.
     */
    private static final int USER_SPACE = 9518;
    private final Context context = RuntimeEnvironment.getApplication();
    private Fdu09aISensor sensor;
    /**
     * State of the simulated device the sensor was handed, which tests both preset (EEPROM,
     * finger) and inspect (registers, LED).
     */
    private ValdaTorDevice.Hardware hw;

    @Before
    public void plugIn() {
        sensor = new Fdu09aISensor(context);
        hw = SensorRig.plugIn(sensor, SensorRig.PID_FDU09A);
        SensorRig.writeSerial(hw, 9472, SERIAL);
    }

    /** The FDU09A record (Fdu09aFwData's internal layout) with a frame window, exposure and gain. */
    private static byte[] record(int width, int height, int exposure, int gain) {
        // Width and height sit little-endian at bytes 10 to 13; exposure follows two tables of 51
        // * 41 * 6 and 200 * 125 bytes, at 14 + 12546 + 25000 = 37560.
        byte[] record = new byte[37861];
        record[10] = (byte) width;
        record[11] = (byte) (width >> 8);
        record[12] = (byte) height;
        record[13] = (byte) (height >> 8);
        int offset = 14 + 51 * 41 * 6 + 200 * 125;
        record[offset] = (byte) exposure;
        record[offset + 1] = (byte) (exposure >> 8);
        // Skips the 4 bytes from exposure onward, the blend curve's 32 high-bit bytes and 256 low
        // bytes, and 3 more, so gain lands at 37855, inside the 37861-byte record.
        offset += 4 + 32 + 256 + 3;
        record[offset] = (byte) gain;
        return record;
    }

    @Test
    public void opensOnlyItsProductAndReportsItsInfo() {
        Fdu09aISensor other = new Fdu09aISensor(context);
        SensorRig.plugIn(other, SensorRig.PID_FDU08A);
        // A sensor of this class handed an FDU08A device refuses it with 61.
        assertEquals(61, other.openDevice(0));

        assertEquals(0, sensor.openDevice(0));
        DeviceInfoParam info = new DeviceInfoParam();
        assertEquals(0, sensor.getDeviceInfo(info));
        assertEquals(SERIAL, new String(info.deviceSN, 0, 15));
        // Reported as 400 x 500 even though no firmware record was written.
        assertEquals(400, info.imageWidth);
        assertEquals(500, info.imageHeight);
    }

    @Test
    public void settingsReachTheDevice() {
        sensor.openDevice(0);
        assertEquals(0, sensor.setBrightnessEx(70, true));
        DeviceInfoParam info = new DeviceInfoParam();
        sensor.getDeviceInfo(info);
        assertEquals(70, info.brightness);
        // Capped at 1200 (0x4B0) before it reaches the sensor.
        assertEquals(0, sensor.setExposureEx(5000, 0));
        // 1200 is 0x04B0: the high byte goes to register 0x03 and the low byte to 0x04.
        assertEquals(0x04, (int) hw.registers.get(0x03));
        assertEquals((byte) 0xB0, (byte) hw.registers.get(0x04));

        sensor.setLedOn(true);
        assertTrue(hw.ledOn);
        // Data register 6 set to 1 reads back as 1, and the IR LED then reports as on.
        sensor.writeData((byte) 6, (byte) 1);
        assertEquals(1, sensor.readData((byte) 6));
        boolean[] irOn = new boolean[1];
        sensor.getStatusOfIRLed(irOn);
        assertTrue(irOn[0]);
    }

    @Test
    public void userDataIsWrittenAndReadBack() {
        sensor.openDevice(0);
        byte[] user = {9, 8, 7, 6};
        // The last argument picks the direction: true writes the buffer, false reads into it.
        assertEquals(0, sensor.WriteFWData(40000, user, 4, true));
        byte[] back = new byte[4];
        assertEquals(0, sensor.WriteFWData(40000, back, 4, false));
        assertArrayEquals(user, back);
        assertArrayEquals(user, java.util.Arrays.copyOfRange(hw.eeprom, USER_SPACE + 40000, USER_SPACE + 40004));
    }

    @Test
    public void firmwareRecordErasedOrCompressed() throws Exception {
        assertEquals(0, sensor.openDevice(0));
        // The untouched EEPROM yields an erased record, marked by a gain of -1, and the open still
        // succeeds.
        assertEquals(-1, sensor.m_pFwData.GetFwData().gain_value);
        // Closing is needed so that the next openDevice reads the EEPROM again.
        sensor.closeDevice();
        // A header of the right type whose length has the top bit set is erased too.
        hw.eeprom[USER_SPACE] = 1;
        hw.eeprom[USER_SPACE + 1] = 0;
        assertEquals(0, sensor.openDevice(0));
        assertEquals(-1, sensor.m_pFwData.GetFwData().gain_value);
        sensor.closeDevice();

        byte[] record = record(800, 1000, 900, 72);
        // Blend curve entries 0 and 1: high bits packed in 32 bytes, then 256 low bytes.
        int blend = 14 + 51 * 41 * 6 + 200 * 125 + 4;
        // Entry 0's high bit is the top bit of the first packed byte, so it decodes to 0x100 |
        // 0xA0 = 0x1A0, while entry 1 has no high bit and stays 0xA0.
        record[blend] = (byte) 0x80;
        record[blend + 32] = (byte) 0xA0;
        record[blend + 33] = (byte) 0xA0;
        SensorRig.writeCompressedRecord(hw, USER_SPACE, record);
        assertEquals(0, sensor.openDevice(0));
        Fdu09aFwData.FW_DATA data = sensor.m_pFwData.GetFwData();
        assertEquals(800, data.window.width);
        assertEquals(1000, data.window.height);
        assertEquals(900, data.exposure_time);
        assertEquals(72, data.gain_value);
        assertEquals(0x1A0, data.blend_curve[0]);
        assertEquals(0xA0, data.blend_curve[1]);
        // The decompressed record is cached byte for byte in the app's files directory, named
        // after the serial.
        assertArrayEquals(record, Files.readAllBytes(new File(context.getFilesDir(), SERIAL + ".cfg").toPath()));
    }

    @Test
    public void getImageCapturesTheProcessedFrame() {
        SensorRig.writeCompressedRecord(hw, USER_SPACE, record(800, 1000, 900, 72));
        sensor.openDevice(0);
        byte[] image = new byte[400 * 500];
        // With no finger on the sensor the capture returns 57.
        assertEquals(57, sensor.getImage(image));

        hw.fingerOn = true;
        assertEquals(0, sensor.getImage(image));
        // The 800 x 1000 window of ridges halved to 400 x 500, then turned half round.
        for (int y = 0; y < 500; y += 41)
            for (int x = 0; x < 400; x++)
                assertEquals((399 - x) % 4 < 2 ? 60 : (byte) 180, image[y * 400 + x]);

        // With data register 5 cleared, capture still succeeds and pixel 1 reads light.
        sensor.writeData((byte) 5, (byte) 0);
        java.util.Arrays.fill(image, (byte) 0);
        assertEquals(0, sensor.getImage(image));
        assertEquals((byte) 180, image[1]);
    }

    @Test
    public void closeReleasesTheDevice() {
        sensor.openDevice(0);
        sensor.setLedOn(true);
        // closeDevice also switches the LED off, and close afterwards still returns 0.
        assertEquals(0, sensor.closeDevice());
        assertFalse(hw.ledOn);
        assertEquals(0, sensor.close());
    }
}
