/*
 * Drives Fdu08aISensor against SensorRig's simulated FDU08A under Robolectric; before each test a
 * fresh device is plugged in with a known serial written at EEPROM 0x7E9E. The tests check that
 * only the matching product opens, then follow settings into the simulated registers, user data
 * and the firmware hash, the firmware record in erased and compressed form with its cache file,
 * image capture with and without a finger, and closing.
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
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Fdu08aISensorTest {
    /**
     * Fifteen characters, so getDeviceInfo's deviceSN is compared on its first fifteen bytes.
     */
    private static final String SERIAL = "U20A12345678901";
    private final Context context = RuntimeEnvironment.getApplication();
    private Fdu08aISensor sensor;
    private ValdaTorDevice.Hardware hw;

    @Before
    public void plugIn() {
        sensor = new Fdu08aISensor(context);
        hw = SensorRig.plugIn(sensor, SensorRig.PID_FDU08A);
        SensorRig.writeSerial(hw, 0x7E9E, SERIAL);
    }

    /** The FDU08A record (Fdu10aFwData's layout) with a frame window, exposure and gain. */
    static byte[] record(int width, int height, int exposure, int gain) {
        // Matches Fdu08aFwData's RECORD_LENGTH: 2 + 4 + 8 for the window + 5616 for the points + 6
        // + 32 + 256 + 2, 5926 bytes in all.
        byte[] record = new byte[2 + 4 + 8 + 26 * 36 * 6 + 6 + 32 + 256 + 2];
        // Window x and y stay 0; each short is stored low byte first, as the record is
        // little-endian.
        int[] shorts = {0, 0, width, height};
        for (int i = 0; i < 4; i++) {
            record[6 + 2 * i] = (byte) shorts[i];
            record[7 + 2 * i] = (byte) (shorts[i] >> 8);
        }
        // Exposure follows the 14-byte head and the 5616-byte point grid, at offset 5630.
        int offset = 14 + 26 * 36 * 6;
        record[offset] = (byte) exposure;
        record[offset + 1] = (byte) (exposure >> 8);
        // The gain's high byte stays 0, so a gain passed here must fit in one byte.
        record[offset + 2] = (byte) gain;
        return record;
    }

    @Test
    public void opensOnlyItsProductAndReportsItsInfo() {
        Fdu08aISensor other = new Fdu08aISensor(context);
        SensorRig.plugIn(other, SensorRig.PID_FDU09A);
        // The FDU09A product is refused with 61, the code ISensor uses for unsupported calls.
        assertEquals(61, other.openDevice(0));

        assertEquals(0, sensor.openDevice(0));
        DeviceInfoParam info = new DeviceInfoParam();
        assertEquals(0, sensor.getDeviceInfo(info));
        assertEquals(SERIAL, new String(info.deviceSN, 0, 15));
        assertEquals(300, info.imageWidth);
        assertEquals(400, info.imageHeight);
        // FWVersion is the bcdDevice value, 0x0101 for this device.
        assertEquals(0x0101, info.FWVersion);
    }

    @Test
    public void settingsReachTheDevice() {
        sensor.openDevice(0);
        assertEquals(0, sensor.setBrightnessEx(30, true));
        DeviceInfoParam info = new DeviceInfoParam();
        sensor.getDeviceInfo(info);
        assertEquals(30, info.brightness);

        // Above the dark steps the exposure is capped at 1760 (0x6E0) before it reaches registers 3 and 4.
        assertEquals(0, sensor.setExposureEx(5000, 0));
        // 1760 is 0x06E0: the high byte goes to register 3 and the low byte to register 4.
        assertEquals(0x06, (int) hw.registers.get(0x03));
        assertEquals((byte) 0xE0, (byte) hw.registers.get(0x04));
        // 1000 is under the cap and is written as is, 0x03E8.
        assertEquals(0, sensor.setExposureEx(1000, 0));
        assertEquals(0x03, (int) hw.registers.get(0x03));
        assertEquals((byte) 0xE8, (byte) hw.registers.get(0x04));
        // The darkest brightness steps reset the global saturation.
        assertEquals(0, sensor.setBrightnessEx(5, true));
        assertEquals(0x40, (int) hw.registers.get(0xD0));

        sensor.setLedOn(true);
        assertTrue(hw.ledOn);
        sensor.setLedOn(false);
        assertFalse(hw.ledOn);

        assertEquals(1, sensor.readData((byte) 5));
        sensor.writeData((byte) 5, (byte) 0);
        assertEquals(0, sensor.readData((byte) 5));
        sensor.writeData((byte) 2, (byte) 1);
        // writeData returns nothing, so a refused code (2 here) shows only as error 4 in
        // m_ErrorCode.
        assertEquals(4, sensor.m_ErrorCode);
    }

    @Test
    public void userDataAndFirmwareHash() throws Exception {
        sensor.openDevice(0);
        byte[] user = {1, 2, 3, 4, 5, 6, 7, 8};
        // Id 401 stores the user bytes and id 400 reads them back.
        assertEquals(0, sensor.SetGetData(401, user));
        byte[] back = new byte[8];
        assertEquals(0, sensor.SetGetData(400, back));
        assertArrayEquals(user, back);

        byte[] hash = new byte[32];
        assertEquals(0, sensor.getFirmwareSHA256Hash(hash));
        // The hash must equal SHA-256 of the simulated device's whole firmware image.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(hw.firmware), hash);
        // A buffer shorter than the 32-byte digest is refused with 3.
        assertEquals(3, sensor.getFirmwareSHA256Hash(new byte[31]));
    }

    @Test
    public void erasedFirmwareRecordGivesDefaults() {
        assertEquals(0, sensor.openDevice(0));
        Fdu08aFwData.FW_DATA data = sensor.m_pFwData.GetFwData();
        // Erased EEPROM reads as 0xFF bytes, so each parsed short is -1.
        assertEquals(-1, data.window.width);
        assertEquals(-1, data.gain_value);
        // The cache file, named by the serial, is written even for an erased record.
        assertTrue(new File(context.getFilesDir(), SERIAL + ".cfg").exists());
    }

    @Test
    public void compressedFirmwareRecordIsReadAndCached() throws Exception {
        byte[] record = record(600, 800, 700, 80);
        // Stored compressed at 0x2500, where CompressibleDevice reads the record.
        SensorRig.writeCompressedRecord(hw, 0x2500, record);
        assertEquals(0, sensor.openDevice(0));
        Fdu08aFwData.FW_DATA data = sensor.m_pFwData.GetFwData();
        assertEquals(600, data.window.width);
        assertEquals(800, data.window.height);
        assertEquals(700, data.exposure_time);
        assertEquals(80, data.gain_value);
        // The cache holds the decompressed record byte for byte.
        assertArrayEquals(record, Files.readAllBytes(new File(context.getFilesDir(), SERIAL + ".cfg").toPath()));
    }

    @Test
    public void getImageCapturesTheProcessedFrame() {
        SensorRig.writeCompressedRecord(hw, 0x2500, record(600, 800, 700, 80));
        sensor.openDevice(0);
        byte[] image = new byte[300 * 400];
        // With no finger on the sensor the capture fails with 57.
        assertEquals(57, sensor.getImage(image));

        hw.fingerOn = true;
        assertEquals(0, sensor.getImage(image));
        // The 600 x 800 window of ridges (8 pixels a period) halved to 300 x 400.
        for (int y = 0; y < 400; y += 37)
            for (int x = 0; x < 300; x++)
                assertEquals(x % 4 < 2 ? 60 : (byte) 180, image[y * 300 + x]);
        // The capture leaves the LED off.
        assertFalse(hw.ledOn);

        sensor.writeData((byte) 5, (byte) 0);
        java.util.Arrays.fill(image, (byte) 0);
        assertEquals(0, sensor.getImage(image));
        assertEquals((byte) 180, image[2]);
    }

    @Test
    public void closeReleasesTheDevice() {
        sensor.openDevice(0);
        sensor.setLedOn(true);
        // Closing turns the LED off and releases the device, so a later record read fails with 51
        // while close itself still returns 0.
        assertEquals(0, sensor.closeDevice());
        assertFalse(hw.ledOn);
        assertEquals(51, sensor.WriteFWData(0, new byte[1], 1, false));
        assertEquals(0, sensor.close());
    }
}
