package ValdaTor.Driver;

import java.nio.ByteBuffer;

/**
 * Sizes of the record fields and big-endian conversions; the firmware readers reverse the
 * little-endian bytes of a record before converting them here.
 */
public class DataConversion {
    public static final int byteLength = 1;
    public static final int shortLength = 2;
    public static final int intLength = 4;
    public static final int floatLength = 4;
    public static final int longLength = 8;

    public static short toShort(byte[] data) {
        return ByteBuffer.wrap(data, 0, shortLength).getShort();
    }

    public static int toInt(byte[] data) {
        return ByteBuffer.wrap(data, 0, intLength).getInt();
    }

    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(intLength).putInt(value).array();
    }

    public static byte[] toBytes(double value) {
        return ByteBuffer.allocate(longLength).putDouble(value).array();
    }
}
