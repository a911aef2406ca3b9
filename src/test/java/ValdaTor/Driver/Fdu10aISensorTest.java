/*
 * Checks the FDU10A sensor driver the same way over a simulated USB device under Robolectric:
 * product matching on open, device info, exposure and brightness reaching registers, user data
 * round trips, reading and caching the firmware record, image capture and closing. Unlike the
 * FDU09A, the firmware record is kept uncompressed. Tests therefore copy it straight into EEPROM
 * at FIRMWARE_DATA before openDevice reads it, and the serial again sits every other byte from
 * 9472.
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
public class Fdu10aISensorTest {
    private static final String SERIAL = "U10A55555666667";
    /**
     * EEPROM offset the uncompressed firmware record is copied to.
     */
    private static final int FIRMWARE_DATA = 9502;
    private final Context context = RuntimeEnvironment.getApplication();
    private Fdu10aISensor sensor;
    private ValdaTorDevice.Hardware hw;

    @Before
    public void plugIn() {
        sensor = new Fdu10aISensor(context);
        hw = SensorRig.plugIn(sensor, SensorRig.PID_FDU10A);
        SensorRig.writeSerial(hw, 9472, SERIAL);
    }

    /** The FDU10A record, stored as it is, with a frame window, exposure and gain. */
    private static byte[] record(int width, int height, int exposure, int gain) {
        // Width and height are little-endian at bytes 10 to 13; exposure follows a 26 * 36 *
        // 6-byte table at 14 + 5616 = 5630, with gain in the next free byte, 5632.
        byte[] record = new byte[5926];
        record[10] = (byte) width;
        record[11] = (byte) (width >> 8);
        record[12] = (byte) height;
        record[13] = (byte) (height >> 8);
        int offset = 14 + 26 * 36 * 6;
        record[offset] = (byte) exposure;
        record[offset + 1] = (byte) (exposure >> 8);
        record[offset + 2] = (byte) gain;
        return record;
    }

    @Test
    public void opensOnlyItsProductAndReportsItsInfo() {
        Fdu10aISensor other = new Fdu10aISensor(context);
        SensorRig.plugIn(other, SensorRig.PID_FDU08A);
        // An FDU08A device is refused with 61.
        assertEquals(61, other.openDevice(0));

        assertEquals(0, sensor.openDevice(0));
        DeviceInfoParam info = new DeviceInfoParam();
        assertEquals(0, sensor.getDeviceInfo(info));
        assertEquals(SERIAL, new String(info.deviceSN, 0, 15));
        // The FDU10A reports a 500 x 700 image.
        assertEquals(500, info.imageWidth);
        assertEquals(700, info.imageHeight);
    }

    @Test
    public void settingsReachTheDevice() {
        sensor.openDevice(0);
        assertEquals(0, sensor.setBrightnessEx(40, true));
        DeviceInfoParam info = new DeviceInfoParam();
        sensor.getDeviceInfo(info);
        assertEquals(40, info.brightness);
        assertEquals(0, sensor.setExposureEx(1100, 0));
        // 1100 is 0x044C: high byte 4 goes to register 0x03 and low byte 0x4C, that is 76, to
        // 0x04.
        assertEquals(4, (int) hw.registers.get(0x03));
        assertEquals(76, (int) hw.registers.get(0x04));
        // The darkest brightness steps reset the global saturation.
        assertEquals(0, sensor.setBrightnessEx(5, true));
        // Brightness 5 writes 0x40 to register 0xD0.
        assertEquals(0x40, (int) hw.registers.get(0xD0));
        sensor.setLedOn(true);
        assertTrue(hw.ledOn);
        sensor.writeData((byte) 5, (byte) 0);
        assertEquals(0, sensor.readData((byte) 5));
    }

    @Test
    public void userDataIsWrittenAndReadBack() {
        sensor.openDevice(0);
        byte[] user = {4, 3, 2, 1};
        // Address 10000 with 4 bytes is written with true and read back into a fresh buffer with
        // false.
        assertEquals(0, sensor.WriteFWData(10000, user, 4, true));
        byte[] back = new byte[4];
        assertEquals(0, sensor.WriteFWData(10000, back, 4, false));
        assertArrayEquals(user, back);
    }

    @Test
    public void firmwareRecordIsReadAndCached() throws Exception {
        byte[] record = record(1000, 700, 800, 70);
        // Blend curve entries 0 and 1: high bits packed in 32 bytes, then 256 low bytes.
        int blend = 14 + 26 * 36 * 6 + 6;
        record[blend] = (byte) 0x80;
        record[blend + 32] = (byte) 0xA0;
        record[blend + 33] = (byte) 0xA0;
        // Copied as is, with no type or length header in front.
        System.arraycopy(record, 0, hw.eeprom, FIRMWARE_DATA, record.length);
        assertEquals(0, sensor.openDevice(0));
        Fdu10aFwData.FW_DATA data = sensor.m_pFwData.GetFwData();
        assertEquals(1000, data.window.width);
        assertEquals(700, data.window.height);
        assertEquals(800, data.exposure_time);
        assertEquals(70, data.gain_value);
        assertEquals(0x1A0, data.blend_curve[0]);
        assertEquals(0xA0, data.blend_curve[1]);
        // The record is also cached byte for byte as the serial plus .cfg in the app's files
        // directory.
        assertArrayEquals(record, Files.readAllBytes(new File(context.getFilesDir(), SERIAL + ".cfg").toPath()));
    }

    @Test
    public void getImageCapturesTheProcessedFrame() {
        byte[] record = record(1000, 700, 800, 70);
        System.arraycopy(record, 0, hw.eeprom, FIRMWARE_DATA, record.length);
        sensor.openDevice(0);
        byte[] image = new byte[500 * 700];
        // No finger gives 57.
        assertEquals(57, sensor.getImage(image));

        hw.fingerOn = true;
        assertEquals(0, sensor.getImage(image));
        // Ridges and valleys of the frame; outside the finger's area the image is cut to white.
        int dark = 0;
        for (byte b : image) {
            assertTrue(b == 60 || b == (byte) 180 || b == (byte) 255);
            if (b == 60) dark++;
        }
        // Dark pixels must make up half of the 350000 within a tolerance of a twentieth, 17500.
        assertEquals(image.length / 2, dark, image.length / 20);

        // With data register 5 cleared, capture still succeeds and the first pixel reads dark 60.
        sensor.writeData((byte) 5, (byte) 0);
        java.util.Arrays.fill(image, (byte) 0);
        assertEquals(0, sensor.getImage(image));
        assertEquals(60, image[0]);
    }

    @Test
    public void closeReleasesTheDevice() {
        sensor.openDevice(0);
        sensor.setLedOn(true);
        // closeDevice turns the LED off, and close afterwards still returns 0.
        assertEquals(0, sensor.closeDevice());
        assertFalse(hw.ledOn);
        assertEquals(0, sensor.close());
    }
}
