/*
 * Runs a capture session on a sensor with 252 × 330 frames, using a FakeDetectFdu07 detector.
 * Start does not change the LED, and End does nothing. At fake detection levels above 1, both
 * capture paths first take a probe frame at brightness 50, check that it looks like a fingerprint
 * and run the liveness detector, returning early on any failure. The main capture follows only
 * after those checks. The detail record is stored but no method here writes into it.
 */
package ValdaTor.Driver;

public class SmartCapture4Fdu07 {

    private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu07";
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    private FakeDetectFdu07 m_pFakeDetector;
    private ISensor m_pFDU;
    private boolean m_bUseDCaptureCommand;
    private long m_nDeviceId;
    private boolean m_bSingleCapture;
    private boolean m_bIsLiveFinger;

    /**
     * Held only for its reference; neither capture path updates it.
     */
    private SMART_CAPTURE3_DETAIL m_pSCDetail;

    private int m_iInitBrightness;
    private boolean m_bStatusOfLed;
    private boolean m_bStatusOfIr = false;
    private boolean m_bSetInitBrightnessForCapture;
    /**
     * Zero marks the next capture as the first image; it is reset by Start and when GetImage finds
     * no finger.
     */
    private int m_nCaptureNo;

    /**
     * Equals 252 × 330 = 83160 bytes, the frame passed to the fingerprint and liveness checks.
     */
    public static final int SCAPTURE_SIZE_IMAGE = 83160;
    public static final int SCAPTURE_WIDTH_IMAGE = 252;
    public static final int SCAPTURE_HEIGHT_IMAGE = 330;

    public static final int SC3_DETAIL_MAX_IMAGES = 3;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;

    public static final int SC3_DETAIL_VERSION = 2;

    // ---------------------------------------------------------------------------
    // SmartCapture3 Detailed Information
    // ---------------------------------------------------------------------------
    public static class SMART_CAPTURE3_DETAIL {
        public int line_diff_max;
        public int number_of_captures;
        public int init_brightness;
        public int gray_quality;
        public int smart_brightness;
        public int size;
        public int num_of_brightnesses;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];

        public int image_width;
        public int image_height;
        public int image_size;
        public int num_of_images;
        public byte[] images;
        public long capture_speed;
        public long error_code;
        public int version;

        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];

        public static int length() {
            return (
                    DataConversion.intLength        +            // int	 line_diff_max;
                            DataConversion.intLength        +            // int	 number_of_captures;
                            DataConversion.intLength        +            // int	 init_brightness;
                            DataConversion.intLength        +            // int	 gray_quality;
                            DataConversion.intLength        +            // int	 smart_brightness;
                            DataConversion.intLength        +            // int	 size;
                            DataConversion.intLength        +            // int	 num_of_brightnesses;
                            DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS        +            // int[] brightnesses;
                            DataConversion.intLength        +
                            DataConversion.intLength        +
                            DataConversion.intLength        +
                            DataConversion.intLength        +
                            DataConversion.intLength        +
                            DataConversion.longLength        +
                            DataConversion.intLength        +
                            DataConversion.longLength * SC3_DETAIL_MAX_IMAGES        //  long[] capture_times;
            );
        }
    }

    public SmartCapture4Fdu07(FakeDetectFdu07 pFakeDetector) {
        InitMembers(pFakeDetector, null);
    }

    public SmartCapture4Fdu07(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSmartCaptureDetail) {
        InitMembers(pFakeDetector, pSmartCaptureDetail);
    }

    // Init All Members
    public void InitMembers(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail) {
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;

        m_iInitBrightness = 0;
        m_bStatusOfLed = false;
        m_bStatusOfIr = false;
        m_bIsLiveFinger = false;

        m_bUseDCaptureCommand = false;
        m_pFDU = m_pFakeDetector.GetFDU();
        m_iInitBrightness = m_pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
        m_nCaptureNo = 0;
        m_bSingleCapture = true;
    }

    public void close() {
        m_pSCDetail = null;
    }

    /**
     * Ignores the touch chip error and leaves the LED unchanged, unlike the capture paths, which
     * reset brightness themselves.
     */
    public long Start(int nFakeDetectLevel, boolean bUseDCaptureCommand) {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;

        boolean[] bTouch = new boolean[1];
        bTouch[0] = false;
        m_pFDU.getStatusOfTouchChip(bTouch);
        m_bIsLiveFinger = bTouch[0];

        m_nCaptureNo = 0;
        return 0;
    }

    public long End() {
        return 0;
    }

    /**
     * Sends the request on every call, with no cached state, and returns the sensor's error.
     */
    public long SetLedOn(boolean bOn) {
        long nError = 0;
        // Turn the LED on or off
        nError = m_pFDU.setLedOnEx(bOn);
        return nError;
    }

    /**
     * Level 0 counts as live. At higher levels the raw touch reading is returned, and pError gets
     * 57 when the chip answers without a finger. A negative level returns false with error 0, so
     * GetImage returns 0 without capturing.
     */
    private boolean IsLiveFinger(int nFakeDetectLevel, long[] pError) {

        long nError = 0;

        boolean bLive = false;

        if (nFakeDetectLevel == FAKE_DETECTION_LEVEL_0)
            bLive = true;
        else if (nFakeDetectLevel >= FAKE_DETECTION_LEVEL_1) {
            boolean[] bTouch = new boolean[1];
            nError = m_pFDU.getStatusOfTouchChip(bTouch);
            bLive = bTouch[0];

            if (nError == 0) {
                if (!bLive)
                    nError = 57; // finger not detected
            }

            m_bIsLiveFinger = bLive;
        }
        if (pError != null)
            pError[0] = nError;

        return bLive;
    }

    /**
     * At level 0 it reports live without querying the chip.
     */
    public long GetStatusOfTouchChip(int nFakeDetectLevel, boolean[] pbLive) {
        boolean[] bLive = new boolean[1];
        bLive[0] = false;

        long error = 0;

        if (nFakeDetectLevel >= FAKE_DETECTION_LEVEL_1) {
            error = m_pFDU.getStatusOfTouchChip(bLive);
        } else {
            bLive[0] = true;
        }
        if (pbLive != null)
            pbLive[0] = bLive[0];

        return error;
    }

    /**
     * A missing finger or a touch chip error after a successful capture replaces the result, but
     * the counter has already been incremented.
     */
    public long CaptureImage(int nFakeDetectLevel, byte[] pImage, boolean bUseLiveFinger, boolean bCaptureFirstImage, int[] piGrayQuality, int[] piWhiteQuality, boolean[] pbLive) {
        long nError = 0;
        nError = m_pFDU.captureImage(pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, pbLive);
        if (nError == 0) {
            m_nCaptureNo++;

            boolean bIsFingerOn;

            if (m_pFDU.HowToDetectFinger() == 2)
                bIsFingerOn = true;
            else {
                boolean[] bLive = new boolean[1];
                nError = GetStatusOfTouchChip(nFakeDetectLevel, bLive);
                bIsFingerOn = bLive[0];
            }

            if (!bIsFingerOn) {
                nError = 57; // finger not detected
            }
        }

        return nError;
    }


    /**
     * The first image flag comes only from the counter.
     */
    public long CaptureNormalImage(NexLiveFingerDetector nexLiveFingerDetector, int nFakeDetectLevel, byte[] pImage, int iFakeBrightness, boolean bUseLiveFinger) {

        long nError = 0;
        int[] piGrayQuality = new int[1];
        int[] piWhiteQuality = new int[1];
        boolean[] bLive = new boolean[1];
        boolean bCaptureFirstImage = false;

        piGrayQuality[0] = 0;
        piWhiteQuality[0] = 0;
        bLive[0] = true;

        if (m_nCaptureNo == 0)
            bCaptureFirstImage = true;

        // Probe stage for levels above 1: capture at brightness 50, then check fingerprint shape
        // and liveness before the real capture.
        if (nFakeDetectLevel > 1) {
            m_pFDU.setBrightnessEx(50, false);
            m_pFDU.dumpFrame();
            nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);

            // The shape check runs before the capture error is examined, so a failed capture whose
            // buffer does not look like a fingerprint also yields 57.
            if (!m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, pImage, nFakeDetectLevel)) {
                nError = 57; // finger not detected
                return nError;
            }

            // With no liveness detector this returns right after the probe, so a 0 result leaves
            // the brightness-50 probe image in pImage.
            if ((nError != 0) || (nexLiveFingerDetector == null))
                return nError;

            nError = CheckNexLiveness(nexLiveFingerDetector, pImage, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
            if (nError != 0)
                return nError;

            // Restores the caller's brightness and dumps a frame so the main capture starts fresh.
            m_pFDU.setBrightnessEx(iFakeBrightness, false);
            m_pFDU.dumpFrame();
        }

        // The fake brightness is applied only once per session; Start sets the flag again.
        if (m_bSetInitBrightnessForCapture) {
            m_bSetInitBrightnessForCapture = false;
            m_pFDU.setBrightnessEx(iFakeBrightness, false);
        }
        nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);

        return nError;
    }

    public long CaptureSmartImage(NexLiveFingerDetector nexLiveFingerDetector, int nFakeDetectLevel, byte[] pImage, int iFakeBrightness, boolean bUseLiveFinger) {
        long nError = 0;
        int[] piGrayQuality = new int[1];
        int[] piWhiteQuality = new int[1];
        boolean[] bLive = new boolean[1];

        int iSmartBrightness;
        // Default quality for levels above 1, where the probe's quality is never measured.
        int iGrayQuality = 50;
        boolean bCaptureFirstImage = false;
        int iFakeBrightness_3_0 = m_iInitBrightness;

        if (m_nCaptureNo == 0)
            bCaptureFirstImage = true;

        piGrayQuality[0] = 0;
        piWhiteQuality[0] = 0;
        bLive[0] = true;

        if (nFakeDetectLevel > 1) {
            m_pFDU.setBrightnessEx(50, false);
            m_pFDU.dumpFrame();
            nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);

            if (!m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, pImage, nFakeDetectLevel)) {
                nError = 57; // finger not detected
                return nError;
            }

            if ((nError != 0) || (nexLiveFingerDetector == null))
                return nError;

            nError = CheckNexLiveness(nexLiveFingerDetector, pImage, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
            if (nError != 0)
                return nError;
            // After a passing probe, the smart brightness is computed from base 50 instead of the
            // initial brightness.
            iFakeBrightness_3_0 = 50;
        }

        // At levels 0 and 1, gray quality is measured from a capture at the initial brightness
        // while the init flag is set, or at the current brightness otherwise.
        if (nFakeDetectLevel <= 1) {
            if (m_bSetInitBrightnessForCapture) {
                nError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
                bCaptureFirstImage = true;
            }
            if (nError == 0) {
                nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);
            }

            if (nError == 0)
                iGrayQuality = m_pFakeDetector.GetGrayQuality(piGrayQuality[0], piWhiteQuality[0], pImage, bLive[0]);
        }

        if (nError == 0) {
            // The IR flag is always passed as true here.
            iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iFakeBrightness_3_0, m_iInitBrightness, true);

            bCaptureFirstImage = false;

            // A value of zero or more is applied and the image recaptured, and the init flag is
            // set so the next call reapplies the initial brightness; a negative value keeps the
            // current image.
            if (iSmartBrightness >= 0) {
                m_bSetInitBrightnessForCapture = true;
                nError = m_pFDU.setBrightnessEx(iSmartBrightness, false);
                bCaptureFirstImage = true;
            } else {
                m_bSetInitBrightnessForCapture = false;
            }
            if (bCaptureFirstImage && (nError == 0)) {
                nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);
            }
        }
        return nError;
    }

    public void DumpFrame() {
        if (!m_bUseDCaptureCommand)
            m_pFDU.dumpFrame();

    }

    /**
     * bCaptureFirstImage is only stored in m_bSingleCapture; the capture paths decide the first
     * image from the counter.
     */
    public long GetImage(NexLiveFingerDetector nexLiveFingerDetector, byte[] pImage, int nFakeDetectLevel, int iFakeBrightness, long nCaptureExposure, boolean bCaptureFirstImage, boolean bUseLiveFinger, boolean bSmartCapture) {

        long[] pError = new long[1];

        pError[0] = 0;
        m_bSingleCapture = bCaptureFirstImage;


        if (IsLiveFinger(nFakeDetectLevel, pError)) {

            if (bSmartCapture)
                pError[0] = CaptureSmartImage(nexLiveFingerDetector, nFakeDetectLevel, pImage, iFakeBrightness, bUseLiveFinger);
            else
                pError[0] = CaptureNormalImage(nexLiveFingerDetector, nFakeDetectLevel, pImage, iFakeBrightness, bUseLiveFinger);

        } else {
            m_nCaptureNo = 0;
        }
        return pError[0];
    }


    /**
     * Returns 63 without a detector, 62 when IsFake reports a fake, and 0 otherwise; the score is
     * discarded.
     */
    public long CheckNexLiveness(NexLiveFingerDetector nexLiveFingerDetector, byte[] images, int width, int height) {
        if (nexLiveFingerDetector == null)
            return 63; // no liveness detector

        long nError = 0;
        double[] dLiveDetectionScore = new double[1];
        dLiveDetectionScore[0] = 0;
        boolean bResult = nexLiveFingerDetector.IsFake(images, width, height, dLiveDetectionScore);

        if (bResult) {
            nError = 62; // fake finger
        }
        return nError;
    }

}
