// Stand-in for the jnisgcdlzw native library under Robolectric: answers CompressibleDevice's
// native LZW decoder.
package ValdaTor.Driver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CompressibleDevice.class)
public class ShadowCompressibleDevice {
    @Implementation
    protected long jniLZWDecompress(byte[] comp_data, int comp_size, byte[] data, int max_size, int[] size) {
        return SensorImaging.lzwDecompress(comp_data, comp_size, data, max_size, size);
    }
}
