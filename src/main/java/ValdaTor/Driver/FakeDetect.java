package ValdaTor.Driver;

/**
 * What a capture session asks about a sensor's images: the sensor and its model, the brightness
 * to start at, the gray quality of a capture, the brightness that brings it to the device's target
 * gray, and whether the image shows lines.
 */
public class FakeDetect {
    /** The brightness a session starts at, the middle of the 0..100 range. */
    private static final int INITIAL_BRIGHTNESS = 50;
    /** A gray quality this close to the target needs no second capture. */
    private static final int GRAY_TOLERANCE = 5;

    private final int m_nTargetGray;
    private ISensor m_pFDU;
    private long m_nDeviceModel;
    private int m_nImageWidth;
    private int m_nImageHeight;

    protected FakeDetect(int nTargetGray) {
        m_nTargetGray = nTargetGray;
    }

    /** Returns 3 when no sensor is given. */
    public long initialize(ISensor sensor, int nDeviceModel, int nCmosType, int nImageWidth, int nImageHeight,
                           int nFakeDetectionLevel, byte[] deviceSN, boolean bFlag) {
        if (sensor == null)
            return 3;
        m_pFDU = sensor;
        m_nDeviceModel = nDeviceModel;
        m_nImageWidth = nImageWidth;
        m_nImageHeight = nImageHeight;
        return 0;
    }

    public void close() {
        m_pFDU = null;
    }

    public ISensor GetFDU() {
        return m_pFDU;
    }

    public long GetDeviceId() {
        return m_nDeviceModel;
    }

    public int GetFakeBrightness() {
        return INITIAL_BRIGHTNESS;
    }

    /**
     * The mean gray level of the image, as a percentage of white (0..100). The first two values
     * are the session's own capture figures and don't change the measure.
     */
    public int GetGrayQuality(int nParam1, int nParam2, byte[] image, boolean bFlag) {
        int size = Math.min(m_nImageWidth * m_nImageHeight, image.length);
        if (size <= 0)
            return 0;
        long sum = 0;
        for (int i = 0; i < size; i++)
            sum += image[i] & 0xFF;
        return (int) (sum * 100 / (255L * size));
    }

    /**
     * The brightness (0..100) that should bring the gray quality to the device's target, scaling the
     * brightness used for the capture; -1 when the capture is already within the tolerance and
     * should be kept.
     */
    public int GetSmartBrightness(int nGrayQuality, int nCurrentBrightness, int nInitBrightness, boolean bFlag) {
        if (Math.abs(nGrayQuality - m_nTargetGray) <= GRAY_TOLERANCE)
            return -1;
        int base = nCurrentBrightness > 0 ? nCurrentBrightness : nInitBrightness;
        int brightness = base * m_nTargetGray / Math.max(nGrayQuality, 1);
        return Math.max(0, Math.min(100, brightness));
    }

    /**
     * True when two neighbouring rows differ in mean gray by more than nThreshold, as a line left
     * by a bad read does; pnLineDiffMax gets the largest difference.
     */
    public boolean IsLinedImage(int nWidth, int nHeight, byte[] image, int nThreshold, int[] pnLineDiffMax) {
        int maxDiff = 0;
        int previous = -1;
        for (int y = 0; y < nHeight && (y + 1) * nWidth <= image.length; y++) {
            long sum = 0;
            for (int x = 0; x < nWidth; x++)
                sum += image[y * nWidth + x] & 0xFF;
            int mean = (int) (sum / nWidth);
            if (previous >= 0)
                maxDiff = Math.max(maxDiff, Math.abs(mean - previous));
            previous = mean;
        }
        if (pnLineDiffMax != null)
            pnLineDiffMax[0] = maxDiff;
        return maxDiff > nThreshold;
    }
}
