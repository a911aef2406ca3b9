/*
 * Reads a fixed-size packed data block through ISensor, keeps a copy of the raw bytes in a cache
 * file named after the device serial number, and unpacks the block into a FW_DATA object of plain
 * values. Read(boolean[]) calls Read(FW_DATA, boolean[]), which calls Read(FW_DATA_INTERNAL). That
 * method fills the shared buffer field from the cache file, asks the device for the block, and
 * parses it field by field. CopyFwDataInternalToFwData then turns fixed-point cross points into
 * floats and rebuilds the 9-bit blend curve. m_fwData is replaced only after the whole chain
 * succeeds.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Fdu10aFwData extends Object{

    public static final int BACKGROUND_IMAGE_WIDTH = 150;
    public static final int BACKGROUND_IMAGE_HEIGHT = 100;
    private static final int BLC_OFFSET_PRECISION = 100;
    private static final int BLC_MAX_EXPOSURE_TIME = 1250;
    private static final int BLC_NUM_OF_REGIONS = 16;
    private static final int SIZE_OF_BLEND_CURVE = 256;
    private static final int FW_DATA_VERSION = 0;
    private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 5;
    private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
    private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
    private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
    private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;
    private static final int FWDATA_DEFAULT_GAIN_VALUE = 8;
    private static final short MAP_ADDR_SERIALNUMBER = (short) 0x2500;
    private static final short MAP_ADDR_LED_DATA = (short) 0x251E;
    private static final short MAP_ADDR_USER_SPACE = (short) 0x252E;

    private static final int SGDEV_SN_LEN = 15;

    /**
     * The cross-point grid is YPOINT rows by XPOINT columns, 26 x 36 = 936 points, in both FW_DATA
     * and FW_DATA_INTERNAL.
     */
    private static final int XPOINT = 36;
    private static final int YPOINT = 26;
    private static final int XBOX = 35;
    private static final int HBOX = 20;
    private static final int YBOX = 25;
    private static final int WBOX = 20;

    private Context mContext;
    /**
     * Copy of the serial-number bytes, SGDEV_SN_LEN + 1 = 16 long; WriteFWFile builds the cache
     * file name from it.
     */
    byte[] m_deviceSN;
    private ISensor m_device = null;
    /**
     * Raw packed bytes of the most recent Read(FW_DATA_INTERNAL). WriteFWFile fills and saves this
     * field directly, and it stays null until that Read runs.
     */
    byte[] buffer;

    /**
     * Decoded values returned by GetFwData; replaced only when Read(boolean[]) succeeds.
     */
    private FW_DATA m_fwData;

    /**
     * Decoded form, with cross points as floats and the blend curve as 256 full shorts. Being an
     * inner class, it needs an Fdu10aFwData instance to be created.
     */
    public class FW_DATA {
        short version;
        int reserved;
        SENSOR_WINDOW window;
        Point_[][] cross_points = new Point_[YPOINT][XPOINT];
        short exposure_time;
        short mean_value_blend;
        short[] blend_curve;
        short gain_value;
        short checksum;

        public FW_DATA(){
            window = new SENSOR_WINDOW();
            for(int i=0; i<YPOINT; i++) {
                for(int j=0; j<XPOINT; j++) {
                    cross_points[i][j]=new Point_();
                }
            }
            blend_curve=new short[SIZE_OF_BLEND_CURVE];
        }
        /**
         * With 4-byte floats this is 2+4+8+936*8+2+2+2+512+2 = 8022 bytes. It is a size in memory
         * terms only; the buffer read from the device uses FW_DATA_INTERNAL's layout.
         */
        public int length() {
            return DataConversion.shortLength + DataConversion.intLength + // version, reserved
                    SENSOR_WINDOW.length() + Point_.length()*YPOINT*XPOINT + // window[4], cross_points[26][36]
                    DataConversion.shortLength + DataConversion.shortLength + // exposure_time, mean_value_blend
                    DataConversion.shortLength + DataConversion.shortLength*SIZE_OF_BLEND_CURVE + // gain_value, blend_curve
                    DataConversion.shortLength; // checksum
        }
    }

    /**
     * Packed form matching the byte layout that Read(FW_DATA_INTERNAL) parses: points as
     * integer-plus-fraction pairs, and the blend curve split into one high bit and one low byte
     * per entry.
     */
    private class FW_DATA_INTERNAL {
        short version;
        int reserved;
        SENSOR_WINDOW window;
        DECIMAL_POINT[][] cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
        short exposure_time;
        short mean_value_blend;
        byte[] blend_curve_high_bits;
        byte[] blend_curve_low_bytes;
        short gain_value;
        short checksum;

        private FW_DATA_INTERNAL(){
            window = new SENSOR_WINDOW();
            for(int i=0; i<YPOINT; i++) {
                for(int j=0; j<XPOINT; j++) {
                    cross_points[i][j]=new DECIMAL_POINT();
                }
            }
            // 32 bytes hold 256 bits, one extra high bit per curve entry, packed most significant
            // bit first.
            blend_curve_high_bits=new byte[32];
            blend_curve_low_bytes=new byte[SIZE_OF_BLEND_CURVE];
        }
        public int length() {
           // Sets the size of the buffer that Read allocates and parses. With 2-byte shorts,
           // 4-byte ints and 1-byte bytes this is 2+4+8+6*936+2+2+2+32+256+2 = 5926 bytes.
           return DataConversion.shortLength + DataConversion.intLength + // version, reserved
                   SENSOR_WINDOW.length() + DECIMAL_POINT.length()*YPOINT*XPOINT + // window[4], cross_points[26][36]
                   DataConversion.shortLength + DataConversion.shortLength + // exposure_time, mean_value_blend
                   DataConversion.shortLength + ((DataConversion.byteLength*SIZE_OF_BLEND_CURVE)/8) +
                   DataConversion.byteLength*SIZE_OF_BLEND_CURVE + // gain_value, blend_curve
                   DataConversion.shortLength; // checksum
        }
    }

    /**
     * Four shorts, 8 bytes when packed, parsed in the order x, y, width, height.
     */
    public static class SENSOR_WINDOW {
        short x, y, width, height;
        public static int length() {
            return DataConversion.shortLength * 4;
        }
    }

    /**
     * Packed fixed-point value of 3 bytes: an integer part and a signed byte that ConvertToPoint
     * adds as hundredths.
     */
    private static class DECIMAL_ {
        short integer;
        byte fraction;
        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    }

    private static class DECIMAL_POINT {
        DECIMAL_ x;
        DECIMAL_ y;
        public DECIMAL_POINT() {
            x = new DECIMAL_();
            y = new DECIMAL_();
        }
        public static int length() {
            return DECIMAL_.length() * 2;
        }
    }

    private static class Point_ {
        float x;
        float y;
        public static int length() {
            return DataConversion.floatLength * 2;
        }
    }

    private static class LOWER_PART_ENHANCEMENT {
        short pos;
        byte level;
        public static int length() {
            return DataConversion.byteLength + DataConversion.shortLength;
        }
    }
    private static class SHARPNESS {
        byte level;
        byte min;
        byte max;
        public static int length() {
            return DataConversion.byteLength * 3;
        }
    }
    /**
     * deviceSN must hold at least SGDEV_SN_LEN + 1 bytes, or the copy loop throws
     * ArrayIndexOutOfBoundsException. m_fwData starts as an empty FW_DATA, so GetFwData returns
     * zeroed values before any Read.
     */
    public Fdu10aFwData(ISensor device, byte[] deviceSN, Context context){
        m_device = device;
        m_deviceSN = new byte[SGDEV_SN_LEN+1];
        for(int i=0; i<SGDEV_SN_LEN+1; i++)
            m_deviceSN[i] = deviceSN[i];
        m_fwData = new FW_DATA();
        mContext = context;
    }

    /**
     * Each coordinate is integer + fraction / 100, so integer 12 with fraction 25 gives 12.25. The
     * fraction is a signed byte, so a stored byte above 127 adds a negative amount. Both grids
     * must already hold objects, as both constructors ensure.
     */
    private void ConvertToPoint(DECIMAL_POINT[][] pData1, Point_[][] pData2)
    {
        int y, x;
        for (y = 0; y < YPOINT; y++) {
            for (x = 0; x < XPOINT; x++) {
                pData2[y][x].x = pData1[y][x].x.integer + (pData1[y][x].x.fraction / 100.0F);
                pData2[y][x].y = pData1[y][x].y.integer + (pData1[y][x].y.fraction / 100.0F);
            }
        }
    }

    /**
     * Runs the full read chain into a fresh FW_DATA and, only on success, moves its fields into
     * m_fwData. On failure m_fwData keeps its previous values. m_fwData takes over the fresh
     * object's window and arrays by reference.
     */
    public boolean Read(boolean[] pIsDataDefault) {

        FW_DATA fw_data_ = new FW_DATA();

        boolean bRet = Read(fw_data_, pIsDataDefault);
        if (bRet) {
            getM_fwData().version = fw_data_.version;
            getM_fwData().reserved = fw_data_.reserved;
            getM_fwData().window = fw_data_.window;
            getM_fwData().cross_points = fw_data_.cross_points;
            getM_fwData().exposure_time = fw_data_.exposure_time;
            getM_fwData().mean_value_blend = fw_data_.mean_value_blend;
            getM_fwData().blend_curve = fw_data_.blend_curve;
            getM_fwData().gain_value = fw_data_.gain_value;
            getM_fwData().checksum = fw_data_.checksum;
        }
        return bRet;
    }

    /**
     * Rebuilds each 9-bit curve entry: bit 7 - (i % 8) of high_bits[i / 8] becomes bit 8, and
     * low_bytes[i], masked unsigned, supplies the low 8 bits. For i = 10 this gives offset 1 and
     * bit 5; with high_bits[1] = 0x24 and low_bytes[10] = 0x80 the entry is 0x180 = 384. Results
     * range from 0 to 511, blend_curve_ needs at least 256 slots, and the method always returns
     * true.
     */
    public boolean Read(FW_DATA_INTERNAL fw_data_, short[] blend_curve_) {
        int i;
        for (i = 0; i < SIZE_OF_BLEND_CURVE; i++) {
            int offset = i / 8;
            int bit = 7 - (i % 8);
            int value = (fw_data_.blend_curve_high_bits[offset] >> bit) & 1;
            blend_curve_[i] = (short)((value << 8) | (fw_data_.blend_curve_low_bytes[i] & 0xFF));
        }
        return true;
    }

    /**
     * Reads and parses the packed block, then converts it into fw_data_. A false from either step
     * is passed back, and fw_data_ is left untouched when the read fails.
     */
    public boolean Read(FW_DATA fw_data_, boolean[] pIsDataDefault) {

        boolean bRet;
        FW_DATA_INTERNAL fw_data_internal_ = new FW_DATA_INTERNAL();

        bRet = Read(fw_data_internal_);

        if (bRet)
            bRet = CopyFwDataInternalToFwData(fw_data_, fw_data_internal_);


        return bRet;
    }

    /**
     * Returns false only for a null argument. Otherwise it copies the scalar fields, converts the
     * point grid, and unpacks the blend curve into pFwData's existing objects, then returns true.
     */
    public boolean CopyFwDataInternalToFwData(FW_DATA pFwData, FW_DATA_INTERNAL pFwDataInternal){

        if (pFwData == null || pFwDataInternal == null)
            return  false;

        boolean bRet = true;

        pFwData.version = pFwDataInternal.version;
        pFwData.reserved = pFwDataInternal.reserved;

        pFwData.window.x = pFwDataInternal.window.x;
        pFwData.window.y = pFwDataInternal.window.y;
        pFwData.window.width = pFwDataInternal.window.width;
        pFwData.window.height = pFwDataInternal.window.height;

        ConvertToPoint(pFwDataInternal.cross_points, pFwData.cross_points);

        pFwData.exposure_time = pFwDataInternal.exposure_time;
        pFwData.mean_value_blend = pFwDataInternal.mean_value_blend;
        Read(pFwDataInternal, pFwData.blend_curve);
        pFwData.checksum = pFwDataInternal.checksum;
        pFwData.gain_value = pFwDataInternal.gain_value;

        return bRet;
    }

    /**
     * With bWrite false, fills the buffer field from the cache file and returns false if the file
     * is missing, shorter than length, or cannot be opened. With bWrite true, writes the whole
     * buffer field over the file and returns false only on an exception.
     */
    boolean WriteFWFile(byte[] data, int length, boolean bWrite) {

        boolean flag = true;
        // The serial number, without its terminating zero, becomes the file name.
        File f = new File(mContext.getFilesDir(), (new String(m_deviceSN).trim()).concat(".cfg"));
        if (!bWrite) {
            if (f.exists()) {
                FileInputStream in;
                BufferedInputStream bis;
                try {
                    in = new FileInputStream(f);
                    bis = new BufferedInputStream(in);
                    // A file shorter than the expected block leaves the buffer as allocated and
                    // reports false.
                    if (f.length() >= length) {
                        bis.read(buffer, 0, length);
                    } else {
                        flag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // a failure while closing keeps the read result
                try {
                    bis.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                flag = false;
                Log.d("Fdu10aFwData", "config file not exist!");
            }
        } else {
            try {

                // FileOutputStream replaces any existing cache file for this serial number.
                FileOutputStream outStream = new FileOutputStream(f);
                BufferedOutputStream bos =  new BufferedOutputStream(outStream);
                bos.write(buffer);
                bos.close();
                outStream.close();
            } catch (Exception e) {
                flag = false;
                e.printStackTrace();
            }
        }
        return flag;
    }

    boolean Read(FW_DATA_INTERNAL data) {
        // The buffer is sized to the packed layout, so each parse step below stays in bounds as
        // long as its offsets follow length().
        int size = new FW_DATA_INTERNAL().length();
        buffer = new byte[size];
        int offset = 0;
        boolean flag = false;
        byte[] temp = new byte[2];

        // Pre-fills the fresh buffer from the cache file when one exists. The result is not
        // checked, so the device call follows either way.
        WriteFWFile(buffer, size, false);
        // Parsing runs only when the device call returns 0; otherwise false is returned and data
        // stays as constructed.
        if (m_device.WriteFWData(offset, buffer, size, false) == 0) {

            // Each multi-byte value is copied into temp with its bytes in reverse order before
            // DataConversion converts it.
            temp[0] = buffer[1];
            temp[1] = buffer[0];
            data.version = DataConversion.toShort(temp);
            offset += DataConversion.shortLength;
            temp = new byte[4];
            temp[0] = buffer[offset + 3];
            temp[1] = buffer[offset + 2];
            temp[2] = buffer[offset + 1];
            temp[3] = buffer[offset];
            data.reserved = DataConversion.toInt(temp);
            offset += DataConversion.intLength;
            temp = new byte[2];
            temp[0] = buffer[offset + 1];
            temp[1] = buffer[offset];
            data.window.x = DataConversion.toShort(temp);
            temp[0] = buffer[offset + 3];
            temp[1] = buffer[offset + 2];
            data.window.y = DataConversion.toShort(temp);
            temp[0] = buffer[offset + 5];
            temp[1] = buffer[offset + 4];
            data.window.width = DataConversion.toShort(temp);
            temp[0] = buffer[offset + 7];
            temp[1] = buffer[offset + 6];
            data.window.height = DataConversion.toShort(temp);
            offset += SENSOR_WINDOW.length();

            SGLog.d("Fdu10aFwData", "Read(PFW_DATA_INTERNAL data) version = " + data.version);
            SGLog.d("Fdu10aFwData", "Read(PFW_DATA_INTERNAL data) reserved = " + data.reserved);
            SGLog.d("Fdu10aFwData", "Read(PFW_DATA_INTERNAL data) window.x = " + data.window.x);
            SGLog.d("Fdu10aFwData", "Read(PFW_DATA_INTERNAL data) window.y = " + data.window.y);
            SGLog.d("Fdu10aFwData", "Read(PFW_DATA_INTERNAL data) window.width = " + data.window.width);
            SGLog.d("Fdu10aFwData", "Read(PFW_DATA_INTERNAL data) window.height = " + data.window.height);

            // Each point takes 6 bytes: the x integer (2 bytes, reversed) and x fraction (1 byte),
            // then the same for y. The 936 points use 5616 bytes.
            for (int y = 0; y < YPOINT; y++) {
                for (int x = 0; x < XPOINT; x++) {
                    temp = new byte[2];
                    temp[0] = buffer[offset + 1];
                    temp[1] = buffer[offset];
                    data.cross_points[y][x].x.integer = DataConversion.toShort(temp);
                    data.cross_points[y][x].x.fraction = buffer[offset + 2];
                    offset += 3;
                    temp = new byte[2];
                    temp[0] = buffer[offset + 1];
                    temp[1] = buffer[offset];
                    data.cross_points[y][x].y.integer = DataConversion.toShort(temp);
                    data.cross_points[y][x].y.fraction = buffer[offset + 2];
                    offset += 3;
                }
            }

            // After the grid the order is exposure_time, gain_value, mean_value_blend, unlike the
            // field order in the structs. All three are shorts, so length() is unaffected.
            temp = new byte[2];
            temp[0] = buffer[offset + 1];
            temp[1] = buffer[offset];
            data.exposure_time = DataConversion.toShort(temp);
            offset += DataConversion.shortLength;
            temp = new byte[2];
            temp[0] = buffer[offset + 1];
            temp[1] = buffer[offset];
            data.gain_value = DataConversion.toShort(temp);
            offset += DataConversion.shortLength;
            temp = new byte[2];
            temp[0] = buffer[offset + 1];
            temp[1] = buffer[offset];
            data.mean_value_blend = DataConversion.toShort(temp);
            offset += DataConversion.shortLength;

            int i;
            // 32 bytes of packed high bits come first, then 256 low bytes, and the blend-curve
            // Read consumes them in that order.
            for (i = 0; i < (SIZE_OF_BLEND_CURVE/8); i++) {
                data.blend_curve_high_bits[i] = buffer[offset];
                offset++;
            }

            for (i = 0; i < (SIZE_OF_BLEND_CURVE); i++) {
                data.blend_curve_low_bytes[i] = buffer[offset];
                offset++;
            }

            temp = new byte[2];
            temp[0] = buffer[offset + 1];
            temp[1] = buffer[offset];
            data.checksum = DataConversion.toShort(temp);
            offset += DataConversion.shortLength;

            // The freshly read block overwrites the cache file, so the next read pre-fills from
            // these bytes.
            WriteFWFile(buffer, size, true);
            flag = true;
        }
        return flag;
    }

    public FW_DATA GetFwData() {
        return getM_fwData();
    }

    /**
     * Raw packed block from the last Read(FW_DATA_INTERNAL). It is null before the first call and
     * is replaced by a new array on each call.
     */
    public byte[] GetFwDataInternalBuffer() {
        return buffer;
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }
}
