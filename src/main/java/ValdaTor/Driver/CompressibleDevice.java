/*
 * Keeps a whole firmware image in memory that the wrapped sensor stores LZW-compressed behind a
 * small type-and-length header, decompressed through a native library. Single reads and writes
 * first reload and decompress the full image from the device, then copy the requested range out of
 * or into buf_. BeginWrite loads the image once and turns on batch mode, in which writes only
 * change buf_ and reads skip the reload; EndWrite calls WriteCompressedFWData and leaves batch
 * mode, so callers pair the two. Results are status codes where 0 means success.
 */
package ValdaTor.Driver;

public class CompressibleDevice implements IFwDataReaderWriter {
    private ISensor device_;
    private int sizeof_fwdata_;
    private byte[] buf_; // Keep firmware in memory
    /**
     * Set only after BeginWrite has loaded the image successfully, and cleared by EndWrite
     * whatever EndWrite returns.
     */
    private boolean batch_write_; // Transaction in progress

    private static class CompressFormat {
        /**
         * The only header type id that IsValidCompressedData accepts.
         */
        static short kLzw = 1;

        public static int length() {
            return DataConversion.shortLength;
        }
    }

    private static class CompressedDataHeader {
        short type;
        int length;

        public int length() {
            // Size of the on-device header: the type field followed by the length field.
            return DataConversion.shortLength + DataConversion.intLength;
        }
    }

    private class CompressedData {
        CompressedDataHeader header;
        byte[] data;

        public CompressedData() {
            header = new CompressedDataHeader();
        }

        public int length() {
            return header.length() + data.length;
        }
    }

    public CompressibleDevice(ISensor device, int sizeof_fwdata) {
        this.device_ = device;
        this.sizeof_fwdata_ = sizeof_fwdata;
        buf_ = new byte[sizeof_fwdata_ + 1];
        batch_write_ = false;
    }

    static {
        // Runs once, when the class is initialised, so jniLZWDecompress is bound before any read
        // can decompress.
        System.loadLibrary("jnisgcdlzw");
    }

    @Override
    public long WriteFWData(int offset, byte[] fwdata, int len, boolean write) {
        if (write) {
            return WriteFWData(offset, fwdata, len);
        } else {
            return ReadFWData(offset, fwdata, len);
        }
    }

    public long ReadFWData(int offset, byte[] fwdata, int len) {
        long result;

        //Reading is not applicable during transaction
        if (!batch_write_) {
            // Outside batch mode each read refreshes buf_ from the device, so an earlier failed
            // load cannot leave stale data behind.
            result = ReadCompressedFWData();
        } else {
            result = 0;
        }

        if (result == 0) {
            //Extracting the specified part
            for (int i = 0; i < len; i++) {
                fwdata[i] = buf_[i + offset];
            }
        }
        return result;
    }

    public long WriteFWData(int offset, byte[] fwdata, int len) {
        long result = 0;

        // Batch writes stay in buf_ until EndWrite.
        if (batch_write_) {
            // Modify firmware in memory
            for (int i = 0; i < len; i++) {
                buf_[i + offset] = fwdata[i];
            }
        } else {
            // Download firmware from the device
            result = ReadCompressedFWData();

            if (result == 0) {
                // Take firmware image
                for (int i = 0; i < len; i++) {
                    buf_[i + offset] = fwdata[i];
                }

                // Upload firmware image into the device
                result = WriteCompressedFWData();
            }
        }
        return result;
    }

    @Override
    public long BeginWrite() {
        long result = ReadCompressedFWData();

        if (result == 0) {
            batch_write_ = true;
        }

        return result;
    }

    @Override
    public long EndWrite() {
        long result = WriteCompressedFWData();
        batch_write_ = false;
        return result;
    }

    public boolean IsValidCompressedData(CompressedDataHeader hdr) {
        if (hdr.type == CompressFormat.kLzw) {
            // The compressed length may be neither negative nor above the uncompressed firmware
            // size. This also bounds the allocation made for the payload.
            if (hdr.length >= 0 && hdr.length <= sizeof_fwdata_) {
                return true;
            }
        }
        return false;
    }

    public long ReadCompressedFWData() {
        long result = 0;
        // Stays true unless decompression succeeds and yields exactly sizeof_fwdata_ bytes;
        // otherwise the image is erased below.
        boolean write_default = true;

        CompressedDataHeader hdr = new CompressedDataHeader();
        int hdrlen = hdr.length();
        byte[] buffer = new byte[hdrlen];
        int cursor = 0;
        byte[] type_bytes = new byte[2];

        //Read header
        result = ReadDataDev(cursor, buffer, hdrlen);

        // Parse header (stored byte-swapped)
        type_bytes[0] = buffer[1];
        type_bytes[1] = buffer[0];
        hdr.type = DataConversion.toShort(type_bytes);
        cursor += DataConversion.shortLength;
        byte[] length_bytes = new byte[4];
        // The device stores the length with its bytes reversed: if buffer holds {a,b,c,d} after
        // the type field, they are passed to DataConversion as {d,c,b,a}.
        length_bytes[0] = buffer[cursor + 3];
        length_bytes[1] = buffer[cursor + 2];
        length_bytes[2] = buffer[cursor + 1];
        length_bytes[3] = buffer[cursor];
        hdr.length = DataConversion.toInt(length_bytes);

        if (result == 0) {
            if (IsValidCompressedData(hdr)) {
                //Extract compressed data
                CompressedData comp_data = new CompressedData();
                comp_data.header.type = hdr.type;
                comp_data.header.length = hdr.length;
                comp_data.data = new byte[comp_data.header.length];
                // The payload starts on the device right after the header, at offset hdr.length().
                result = ReadDataDev(hdr.length(), comp_data.data, comp_data.header.length);

                DumpFile("u30androidfw.bin", comp_data.data);
                
                if (result == 0) {
                    // Out-parameter that the native call fills with the decompressed size; -1
                    // stays if it is never written.
                    int[] length = {-1};
                    result = jniLZWDecompress(comp_data.data, comp_data.header.length, buf_, sizeof_fwdata_, length);


                    if (result == 0) {
                        if (length[0] == sizeof_fwdata_) {
                            write_default = false;
                        }
                    }
                }
            }
            //If invalid data, fill by 0xff (erasing)
            if (write_default) {
                for (int i = 0; i < sizeof_fwdata_; i++) {
                    buf_[i] = (byte) 0xff;
                }
            }
        }
        return result;
    }

    public long ReadDataDev(int offset, byte[] buffer, int read_len) {
        if (device_ == null) {
            // Status 2 signals that no device is attached.
            return 2;
        }
        // Read data
        return (int) device_.WriteFWData(offset, buffer, read_len, false);
    }

    public long WriteDataDev(int offset, byte[] buffer, int write_len) {
        if (device_ == null) {
            return 2;
        }
        // Write data
        return (int) device_.WriteFWData(offset, buffer, write_len, true);
    }

    public void DumpFile(String fwdata, byte[] comp_data) {
    }
    
    protected native long jniLZWDecompress(
            byte[] comp_data, int comp_size,
            byte[] data, int max_size,
            int[] size);

    public long WriteCompressedFWData() {
        return 4;
    }
}
