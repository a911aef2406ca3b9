package ValdaTor.Driver;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.File;

/**
 * The FDU08A's firmware data record, read through CompressibleDevice and cached in the app's files
 * as <serial>.cfg. The record has Fdu10aFwData's layout; only the fields the sensor reads are
 * parsed.
 */
public class Fdu08aFwData {
    private static final int XPOINT = 36;
    private static final int YPOINT = 26;
    private static final int SIZE_OF_BLEND_CURVE = 256;
    /** version, reserved, window, 26 x 36 points of 6 bytes, exposure, gain, blend mean, curve, checksum. */
    private static final int RECORD_LENGTH = DataConversion.shortLength + DataConversion.intLength + 4 * DataConversion.shortLength
            + 6 * YPOINT * XPOINT + 3 * DataConversion.shortLength + SIZE_OF_BLEND_CURVE / 8 + SIZE_OF_BLEND_CURVE
            + DataConversion.shortLength;

    public static class SENSOR_WINDOW {
        short x, y, width, height;
    }

    public class FW_DATA {
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        short exposure_time;
        short gain_value;
    }

    private final CompressibleDevice m_device;
    private final byte[] m_deviceSN;
    private final Context mContext;
    private FW_DATA m_fwData = new FW_DATA();
    byte[] buffer;

    public Fdu08aFwData(ISensor device, byte[] deviceSN, Context context) {
        m_device = new CompressibleDevice(device, RECORD_LENGTH);
        m_deviceSN = new byte[16];
        System.arraycopy(deviceSN, 0, m_deviceSN, 0, 16);
        mContext = context;
    }

    /**
     * Reads the record from the device; on success it replaces the parsed fields and the cache
     * file. pbDefault is not used.
     */
    public boolean Read(boolean[] pbDefault) {
        byte[] record = new byte[RECORD_LENGTH];
        if (m_device.WriteFWData(0, record, RECORD_LENGTH, false) != 0)
            return false;
        buffer = record;
        FW_DATA fwData = new FW_DATA();
        int offset = DataConversion.shortLength + DataConversion.intLength;
        fwData.window.x = readShort(offset);
        fwData.window.y = readShort(offset + 2);
        fwData.window.width = readShort(offset + 4);
        fwData.window.height = readShort(offset + 6);
        offset += 4 * DataConversion.shortLength + 6 * YPOINT * XPOINT;
        fwData.exposure_time = readShort(offset);
        fwData.gain_value = readShort(offset + DataConversion.shortLength);
        m_fwData = fwData;
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), new String(m_deviceSN).trim() + ".cfg"))) {
            out.write(buffer);
        } catch (Exception e) {
            SGLog.e("Fdu08aFwData", e.toString());
        }
        return true;
    }

    /** A little-endian short of the record. */
    private short readShort(int offset) {
        return DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
    }

    public FW_DATA GetFwData() {
        return m_fwData;
    }

    public byte[] GetFwDataInternalBuffer() {
        return buffer;
    }
}
