// Stand-in for the image and brightness routines of the sensor drivers' native libraries
// (jnisgfdu08a, jnisgfdu09a, jnisgfdu10a, jnisgcdlzw can't be had): plain work on the data given,
// shared by the shadows that answer the drivers' native methods under Robolectric.
package ValdaTor.Driver;

import org.robolectric.util.ReflectionHelpers;

final class SensorImaging {
    /** The exposure a sensor starts at when its firmware gives none. */
    static final int DEFAULT_EXPOSURE = 600;

    private SensorImaging() {
    }

    /** An int field of a sensor's private image info (m_imageInfo). */
    static int imageInfo(Object sensor, String field) {
        Object info = ReflectionHelpers.getField(sensor, "m_imageInfo");
        return ((Number) ReflectionHelpers.getField(info, field)).intValue();
    }

    static boolean fits(int width, int height, byte[] image) {
        return image != null && width > 0 && height > 0 && image.length >= width * height;
    }

    /** Reverses the row order in place. */
    static void upsideDown(int width, int height, byte[] image) {
        if (!fits(width, height, image)) return;
        byte[] row = new byte[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(image, top * width, row, 0, width);
            System.arraycopy(image, bottom * width, image, top * width, width);
            System.arraycopy(row, 0, image, bottom * width, width);
        }
    }

    /** Mirrors each row in place. */
    static void switchLeftRight(int width, int height, byte[] image) {
        if (!fits(width, height, image)) return;
        for (int y = 0; y < height; y++) {
            for (int l = y * width, r = l + width - 1; l < r; l++, r--) {
                byte t = image[l];
                image[l] = image[r];
                image[r] = t;
            }
        }
    }

    static void rotate180(byte[] src, int width, int height, byte[] dst) {
        if (!fits(width, height, src)) return;
        byte[] copy = java.util.Arrays.copyOf(src, width * height);
        for (int i = 0; i < width * height; i++) dst[i] = copy[width * height - 1 - i];
    }

    /** Rotates a srcWidth x srcHeight image a quarter turn left into a srcHeight x srcWidth one. */
    static void rotateLeft90(byte[] src, int srcWidth, int srcHeight, byte[] dst) {
        if (!fits(srcWidth, srcHeight, src)) return;
        byte[] copy = java.util.Arrays.copyOf(src, srcWidth * srcHeight);
        for (int y = 0; y < srcHeight; y++)
            for (int x = 0; x < srcWidth; x++)
                dst[(srcWidth - 1 - x) * srcHeight + y] = copy[y * srcWidth + x];
    }

    /**
     * Bayer to gray from the green samples (those with x + y odd): each 2 x 2 cell takes the mean
     * of its two greens.
     */
    static void bayerToGrayGreen(int width, int height, byte[] image) {
        if (!fits(width, height, image)) return;
        for (int y = 0; y + 1 < height; y += 2) {
            for (int x = 0; x + 1 < width; x += 2) {
                int green = ((image[y * width + x + 1] & 0xFF) + (image[(y + 1) * width + x] & 0xFF)) / 2;
                image[y * width + x] = image[y * width + x + 1] = (byte) green;
                image[(y + 1) * width + x] = image[(y + 1) * width + x + 1] = (byte) green;
            }
        }
    }

    /** Nearest-neighbour scaling of a frame onto an image (which may share its buffer); 3 when either size is unusable. */
    static long scale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight) {
        if (!fits(srcWidth, srcHeight, src) || !fits(dstWidth, dstHeight, dst)) return 3;
        byte[] copy = java.util.Arrays.copyOf(src, srcWidth * srcHeight);
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++)
                dst[y * dstWidth + x] = copy[sy * srcWidth + x * srcWidth / dstWidth];
        }
        return 0;
    }

    /** Ridge contrast as a 0..100 score: the gray levels' standard deviation against 60. */
    static int quality(int width, int height, byte[] image) {
        if (!fits(width, height, image)) return 0;
        long sum = 0, squares = 0;
        int n = width * height;
        for (int i = 0; i < n; i++) {
            int v = image[i] & 0xFF;
            sum += v;
            squares += (long) v * v;
        }
        double mean = (double) sum / n;
        double deviation = Math.sqrt(Math.max(0, (double) squares / n - mean * mean));
        return (int) Math.min(100, deviation * 100 / 60);
    }

    static boolean hasFinger(int width, int height, byte[] image) {
        return quality(width, height, image) >= 20;
    }

    /**
     * Exposure for each brightness step 0..100, rising linearly so that step 50 gets the firmware's
     * exposure (the default one when the firmware gives none).
     */
    static boolean brightnessTable(int firmwareExposure, int[] table) {
        if (table == null || table.length < 101) return false;
        int middle = firmwareExposure > 0 ? firmwareExposure : DEFAULT_EXPOSURE;
        for (int i = 0; i <= 100; i++) table[i] = Math.max(1, middle * i / 50);
        return true;
    }

    /**
     * LZW decoding: 12-bit codes, most significant bit first, a dictionary of the 256 bytes that grows
     * by one entry a code until it holds 4096. Returns 0 and the whole decoded size, of which only the
     * first maxSize bytes are written, or 3 for data that can't be decoded.
     */
    static long lzwDecompress(byte[] comp, int compSize, byte[] out, int maxSize, int[] size) {
        byte[][] dictionary = new byte[4096][];
        for (int i = 0; i < 256; i++) dictionary[i] = new byte[] {(byte) i};
        int next = 256, written = 0;
        byte[] previous = null;
        for (int bit = 0; bit + 12 <= compSize * 8; bit += 12) {
            int code = 0;
            for (int b = 0; b < 12; b++)
                code = (code << 1) | ((comp[(bit + b) / 8] >> (7 - (bit + b) % 8)) & 1);
            byte[] entry;
            if (code < next && dictionary[code] != null) entry = dictionary[code];
            else if (code == next && previous != null) entry = append(previous, previous[0]);
            else return 3;
            if (written < maxSize) System.arraycopy(entry, 0, out, written, Math.min(entry.length, maxSize - written));
            written += entry.length;
            if (previous != null && next < 4096) dictionary[next++] = append(previous, entry[0]);
            previous = entry;
        }
        size[0] = written;
        return 0;
    }

    private static byte[] append(byte[] bytes, byte last) {
        byte[] longer = java.util.Arrays.copyOf(bytes, bytes.length + 1);
        longer[bytes.length] = last;
        return longer;
    }
}
