/*
 * Drives a fingerprint sensor through its capture sequence: finger-presence checks, LED and
 * brightness or exposure control, and one or two image captures per request, with optional
 * fake-finger screening before the real capture. Start resets per-session state. GetImage is the
 * entry point for each image and picks the normal or the smart path. End turns the LED off. The
 * LED state, the last touch-chip reading and the flag that re-applies initial brightness are all
 * kept in fields, so the outcome of each call depends on earlier calls. When a detail record was
 * supplied, each capture path resets it and then fills it with quality, brightness, timing and
 * error data.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture4Fdu08
{
    private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08";
    public static final int SC3_DETAIL_VERSION		= 2;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS 	= 11;
    public static final int SC3_DETAIL_MAX_IMAGES 	= 3;
    public static final int SCAPTURE_WIDTH_IMAGE		= 300;
    public static final int SCAPTURE_HEIGHT_IMAGE		= 400;
    /**
     * 300 * 400 gives 120000 bytes, one byte per pixel of the fixed capture frame.
     */
    public static final int SCAPTURE_SIZE_IMAGE	= SCAPTURE_WIDTH_IMAGE*SCAPTURE_HEIGHT_IMAGE;

    private Context mContext;

    private FakeDetect		m_pFakeDetector;
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private int			m_iInitBrightness;
    private boolean         m_bLedOn;
    private boolean         m_bSingleCapture;
    private boolean         m_bIsLiveFinger;
    private boolean         m_bUseDCaptureCommand;
    private boolean        m_bSetInitBrightnessForCapture;
    private long           m_nDeviceId;

    private int              m_nCaptureNo;
    private ISensor                m_pFDU;


    public static class SMART_CAPTURE3_DETAIL {
        public int version;
        public int size;
        public int image_width;
        public int image_height;
        public int image_size;
        public int num_of_images;
        public byte[] images;
        public int num_of_brightnesses;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
        public int gray_quality;
        public int init_brightness;
        public int smart_brightness;
        public int number_of_captures;
        public long error_code;
        public int line_diff_max;
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
        public long capture_speed;

        /**
         * Counts 24 int slots and 4 long slots: 8 leading ints, 11 brightnesses, 4 more ints and
         * line_diff_max, plus error_code and 3 capture times. The images array counts as a single
         * int-sized slot, and capture_speed is not counted.
         */
        public static int length() {
            return DataConversion.intLength+ // version
                    DataConversion.intLength+ // size
                    DataConversion.intLength+ // image_width
                    DataConversion.intLength+ // image_height
                    DataConversion.intLength+ // image_size
                    DataConversion.intLength+ // num_of_images
                    DataConversion.intLength+ // prt_images
                    DataConversion.intLength+ // num_of_brightnesses
                    DataConversion.intLength*SC3_DETAIL_MAX_BRIGHTNESS+ // brightnesses
                    DataConversion.intLength+ //gray_quality
                    DataConversion.intLength+ // init_brightness
                    DataConversion.intLength+ // smart_brightness
                    DataConversion.intLength+ // number_of_captures
                    DataConversion.longLength+ // error_code
                    DataConversion.intLength + // line_diff_max
                    DataConversion.longLength*SC3_DETAIL_MAX_IMAGES; //capture_times[SC3_DETAIL_MAX_IMAGES];
        }
    }

    /**
     * This constructor leaves mContext null.
     */
    public SmartCapture4Fdu08(FakeDetect pFakeDetect) {
        InitMembers(pFakeDetect, null);
    }

    public SmartCapture4Fdu08(FakeDetect pFakeDetect, SMART_CAPTURE3_DETAIL pSCDetailIn, Context context) {
        mContext = context;
        InitMembers(pFakeDetect, pSCDetailIn);
    }

    /**
     * pFakeDetect must not be null because it is dereferenced at once. The sensor handle, initial
     * brightness and device id are all taken from it. m_bLedOn starts false, so the first
     * SetLedOn(true) always reaches the sensor.
     */
    public void InitMembers(FakeDetect pFakeDetect, SMART_CAPTURE3_DETAIL pSCDetailIn) {
        m_pFakeDetector = pFakeDetect;
        m_pSCDetail = pSCDetailIn;
        m_iInitBrightness = 0;
        m_bLedOn = false;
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
     * Stores the current touch-chip reading as the baseline that IsLiveFinger compares against to
     * spot a newly placed finger. The LED is on only at fake level 0. The capture counter resets
     * and the method always returns 0.
     */
    public long Start(int nFakeLevel, boolean bUseDCaptureCommand)
    {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;

        boolean[] bLiveFinger = new boolean[1];
        m_pFDU.getStatusOfTouchChip(bLiveFinger);
        m_bIsLiveFinger = bLiveFinger[0];

        if (nFakeLevel == 0) {
            SetLedOn(true);
        } else {
            SetLedOn(false);
        }
        m_nCaptureNo = 0;

        return 0;
    }

    public long End()
    {
        SetLedOn(false);

        return 0;
    }

    /**
     * Sends a command only when the requested state differs from the cached one. The cache changes
     * only if the sensor reports 0, so a failed switch is retried on the next call. With no change
     * needed it returns 0.
     */
    public long SetLedOn(boolean bOn) {
        long nError = 0;

        if (bOn != m_bLedOn) {
            nError = m_pFDU.setLedOnEx(bOn);
            if (nError == 0)
                m_bLedOn = bOn;
        }

        return nError;
    }

    /**
     * Level 0 trusts the caller that a finger is present. Levels of 1 and above ask the touch
     * chip. A negative level takes neither branch and returns false. The outputs differ from their
     * names: isLiveFinger receives the force-capture flag, isFakeFinger is always -1, and
     * getFpImageEx receives the error.
     */
    private boolean IsLiveFinger(int nFakeLevel, int nAvgBrightness, boolean bUseDCaptureCommand, boolean isLiveFinger[], int isFakeFinger[], long getFpImageEx[]) {
        boolean bLiveFinger = false;
        boolean bForceCapture = false;
        int nLivenessCheck = -1;
        long nError = 0;

        if (nFakeLevel == 0) {
            bLiveFinger = true;
            if (bUseDCaptureCommand) {
                bForceCapture = true;
            }
        } else if (nFakeLevel >= 1) {
            boolean[] bLiveFinger1 = new boolean[1];
            nError = m_pFDU.getStatusOfTouchChip(bLiveFinger1);
            bLiveFinger = bLiveFinger1[0];

            if (nError == 0) {
                if (bLiveFinger) {
                    // Forces a capture when the D command is requested or the chip reading changed
                    // since the last check, for example false at Start and true now.
                    if (bUseDCaptureCommand || bLiveFinger != m_bIsLiveFinger) {
                        bForceCapture = true;
                    }
                } else {
                    // No finger on the chip is reported as error 57, the same code the capture
                    // paths use for a missing finger or failed image check.
                    nError = 57L;
                }
            }

            // detection type 2 requires the LED state to be re-applied
            if (m_pFDU.HowToDetectFinger() == 2L) {
                m_pFDU.setLedOnEx(m_bLedOn);
            }

            // Updates the baseline even on error, so the next call compares against this reading.
            m_bIsLiveFinger = bLiveFinger;

            if (nError == 0) {
                SetLedOn(true);
            }
        }

        if (isLiveFinger != null) {
            isLiveFinger[0] = bForceCapture;
        }

        if (isFakeFinger != null) {
            isFakeFinger[0] = nLivenessCheck;
        }

        if (getFpImageEx != null) {
            getFpImageEx[0] = nError;
        }

        return bLiveFinger;
    }

    /**
     * Below fake level 1 the chip is not queried: a finger is reported present with error 0.
     */
    public long GetStatusOfTouchChip(int nFakeLevel, boolean[] bLiveFinger) {
        boolean[] bLiveFinger1 = new boolean[1];
        long nError;
        bLiveFinger1[0] = false;

        if (nFakeLevel >= 1) {
            nError = m_pFDU.getStatusOfTouchChip(bLiveFinger1);
        } else {
            bLiveFinger1[0] = true;
            nError = 0;
        }

        if (bLiveFinger != null) {
            bLiveFinger[0] = bLiveFinger1[0];
        }

        return nError;
    }

    /**
     * After a successful capture the finger is checked again. Detection type 2 assumes it is still
     * present. Otherwise a missing finger replaces the result with 57, even if the chip query
     * itself returned an error.
     */
    public long CaptureImage(int nFakeLevel, byte[] imgBuf, boolean bInvertImage, boolean bUseDCaptureCommand, int[] width, int[] height, boolean[] bLiveFinger) {
       long nError = m_pFDU.captureImage(imgBuf, bInvertImage, bUseDCaptureCommand, width, height, bLiveFinger);
        if (nError == 0) {
            ++m_nCaptureNo;
            boolean bLiveFingerStatus = false;
            if (m_pFDU.HowToDetectFinger() == 2L) {
                bLiveFingerStatus = true;
            } else {
                boolean[] bStatusOfTouchChip = new boolean[1];
                nError = GetStatusOfTouchChip(nFakeLevel, bStatusOfTouchChip);
                bLiveFingerStatus = bStatusOfTouchChip[0];
            }

            if (!bLiveFingerStatus) {
                nError = 57L;
            }
        }

        return nError;
    }

    /**
     * Fake levels above 1 first take a probe image at brightness 50 and screen it. Level 2 and
     * above re-applies gain or exposure on every call. Lower levels do so only on the first
     * capture after the flag was set. The timed capture is taken again if the line check flags the
     * image.
     */
    public long CaptureNormalImage(NexLiveFingerDetector nexDetector, int nFakeLevel, byte[] imgBuf, int nGainFactor, long iFPExposure, boolean bDumpFrame, boolean bInvertImage)
    {
        int[] width = new int[1];
        int[] height = new int[1];
        boolean[] isLiveFingerPrint = new boolean[1];
        width[0] = 0;
        height[0] = 0;
        isLiveFingerPrint[0] = true;

        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        if (nFakeLevel > 1) {
            long nError;

            m_pFDU.setBrightnessEx(50, false);
            m_pFDU.dumpFrame();

            nError = CaptureImage(nFakeLevel, imgBuf, bInvertImage, bDumpFrame, width, height, isLiveFingerPrint);
            // The fingerprint check runs before the capture error is looked at and uses the fixed
            // 300x400 size. A failure here therefore returns 57 even when the capture itself
            // failed with another code.
            if (!m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, imgBuf, nFakeLevel)) {
                // Finger print image detection failed so return error
                nError = 57L;
                return (nError);
            }

            // With no detector the method returns here, and imgBuf holds the probe image taken at
            // brightness 50.
            if ((nError != 0) || (nexDetector == null)) {
                return (nError);
            }

            nError = CheckNexLiveness(nexDetector, imgBuf, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
            if (nError != 0) {
                return (nError);
            }

            m_pFDU.setBrightnessEx(nGainFactor, false);
            m_pFDU.dumpFrame();
        }

        if (nFakeLevel >= 2) {
            // Device id 10 is adjusted through brightness gain, every other device through
            // exposure.
            if (m_nDeviceId == 10L)
                m_pFDU.setBrightnessEx(nGainFactor, false);
            else
                m_pFDU.setExposureEx(iFPExposure, 0);

            bDumpFrame = true;
        } else if (m_bSetInitBrightnessForCapture) {
            if (m_nDeviceId == 10L)
                m_pFDU.setBrightnessEx(nGainFactor, false);
            else
                m_pFDU.setExposureEx(iFPExposure, 0);

            m_bSetInitBrightnessForCapture = false;
            bDumpFrame = true;
        }

        m_pFDU.setIRLedOn();

        boolean bUseDCaptureCommand = m_bUseDCaptureCommand;
        // When the D command is off, both branches leave the local flag false, so it always equals
        // m_bUseDCaptureCommand. A pending frame is dumped only when bDumpFrame was set.
        if (!bUseDCaptureCommand) {
            if (bDumpFrame) {
                DumpFrame();
            } else
                bUseDCaptureCommand = bDumpFrame;
        }

        long nCaptureTime = System.currentTimeMillis();
        long nError = CaptureImage(nFakeLevel, imgBuf, bInvertImage, bUseDCaptureCommand, width, height, isLiveFingerPrint);
        nCaptureTime = System.currentTimeMillis() - nCaptureTime;

        if (nError == 0) {
            int[] iLineDiff = new int[1];
            iLineDiff[0] = 0;
            // Uses a threshold of 20. The measured line difference is stored whether or not the
            // image counts as lined.
            boolean bIsLinedImage = m_pFakeDetector.IsLinedImage(width[0], height[0], imgBuf, 20, iLineDiff);

            if (m_pSCDetail != null) {
                m_pSCDetail.line_diff_max = iLineDiff[0];
            }

            if (bIsLinedImage) {
                nError = CaptureImage(nFakeLevel, imgBuf, bInvertImage, bUseDCaptureCommand, width, height, isLiveFingerPrint);
                if (nError == 0) {
                    if (m_pSCDetail != null) {
                        int i = m_pSCDetail.number_of_captures;
                        // number_of_captures was reset to 0 above, so this writes slot 0 with the
                        // duration of the first capture. Nothing is recorded when the image was
                        // not lined.
                        m_pSCDetail.capture_times[i] = nCaptureTime;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        if (m_pSCDetail != null) {
            m_pSCDetail.error_code = nError;
        }

        return nError;
    }

    /**
     * The initBrightness argument is ignored and replaced by m_iInitBrightness. It becomes 70
     * after a passing probe at fake levels above 1. The first capture's gray quality feeds
     * GetSmartBrightness, and a non-negative result triggers a second capture at that brightness.
     * At most two capture times are recorded, within the three slots.
     */
    public long CaptureSmartImage(NexLiveFingerDetector nexDetector, int nFakeLevel, byte[] imgBuf, int nGainFactor, int initBrightness, boolean bInvertImage)
    {
        int[] width = new int[1];
        int[] height = new int[1];
        boolean[] isLiveFingerPrint = new boolean[1];

        long nError = 0;
        boolean[] bLEDOn = new boolean[1];
        bLEDOn[0] = true;

        boolean bBrightnessIsSet = false;
        long nCaptureTime;

        initBrightness = m_iInitBrightness;

        width[0] = 0;
        height[0] = 0;
        isLiveFingerPrint[0] = true;

        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = m_iInitBrightness;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        if (nFakeLevel > 1) {
            m_pFDU.setBrightnessEx(70, false);
            m_pFDU.dumpFrame();

            nError = CaptureImage(nFakeLevel, imgBuf, bInvertImage, false, width, height, isLiveFingerPrint);
            if (!m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, imgBuf, nFakeLevel)) {
                // Finger print image detection failed so return error
                nError = 57L;
                return (nError);
            }

            if ((nError != 0) || (nexDetector == null)) {
                return (nError);
            }

            nError = CheckNexLiveness(nexDetector, imgBuf, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);

            if (nError != 0) {
                return (nError);
            }

            initBrightness = 70;
        }

        // bBrightnessIsSet becomes the D command flag of the next capture, so a new brightness is
        // paired with a fresh capture command.
        if (m_bSetInitBrightnessForCapture) {
            nError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
            bBrightnessIsSet = true;
        }

        if (nError == 0) {
            m_pFDU.getStatusOfIRLed(bLEDOn);

            nCaptureTime = System.currentTimeMillis();

            nError = CaptureImage(nFakeLevel, imgBuf, bInvertImage, bBrightnessIsSet, width, height, isLiveFingerPrint);
            nCaptureTime = System.currentTimeMillis() - nCaptureTime;
        } else
            nCaptureTime = 0;

        int nGrayQuality;

        if (nError == 0) {
            nGrayQuality = m_pFakeDetector.GetGrayQuality(width[0], height[0], imgBuf, isLiveFingerPrint[0]);

            if (nError == 0) {
                if (m_pSCDetail != null) {
                    int i = m_pSCDetail.number_of_captures;
                    m_pSCDetail.gray_quality = nGrayQuality;
                    m_pSCDetail.capture_times[i] = nCaptureTime;
                    m_pSCDetail.number_of_captures++;
                }
            }
        } else
            nGrayQuality = 0;


        boolean bContinue = false;
        if (nError == 0) {
            int smartBrightness = m_pFakeDetector.GetSmartBrightness(nGrayQuality, initBrightness, m_iInitBrightness, bLEDOn[0]);
            if (m_pSCDetail != null) {
                m_pSCDetail.smart_brightness = smartBrightness;
            }

            // A negative smart brightness means no second capture, and clearing the flag makes the
            // next call skip re-applying the initial brightness. A non-negative value sets the
            // flag again for the next call.
            if (smartBrightness >= 0) {
                bContinue = true;
                m_bSetInitBrightnessForCapture = true;
                nError = m_pFDU.setBrightnessEx(smartBrightness, false);
            } else
                m_bSetInitBrightnessForCapture = false;

            if (bContinue) {
                if (nError == 0) {
                    nCaptureTime = System.currentTimeMillis();

                    nError = CaptureImage(nFakeLevel, imgBuf, bInvertImage, true, width, height, isLiveFingerPrint);
                    nCaptureTime = System.currentTimeMillis() - nCaptureTime;

                    if (nError == 0) {
                        if (m_pSCDetail != null) {
                            int i = m_pSCDetail.number_of_captures;
                            m_pSCDetail.capture_times[i] = nCaptureTime;
                            m_pSCDetail.number_of_captures++;
                        }
                    }
                }
            }
        }

        if (m_pSCDetail != null) {
            m_pSCDetail.error_code = nError;
        }

        return nError;
    }

    /**
     * A frame is discarded only when the D capture command is not in use.
     */
    public void DumpFrame() {
        if (!m_bUseDCaptureCommand)
            m_pFDU.dumpFrame();
    }

    /**
     * nGainFactor is passed to IsLiveFinger as its brightness argument. The force-capture flag
     * becomes bDumpFrame for the normal path, and -1 becomes the ignored initBrightness for the
     * smart path. When no finger is found, the error from IsLiveFinger, such as 57, is returned
     * with no capture.
     */
    public long GetImage(NexLiveFingerDetector nexDetector, byte[] imgBuf, int nFakeLevel, int nGainFactor, long iFPExposure, boolean bUseDCaptureCommand, boolean bInvertImage, boolean bUseSmartCapture)
    {
        int[] isFakeFinger = new int[1];
        long[] getFpImageEx = new long[1];
        boolean[] isLiveFinger = new boolean[1];

        isLiveFinger[0] = false;
        getFpImageEx[0] = 0;
        isFakeFinger[0] = -1;

        if (IsLiveFinger(nFakeLevel, nGainFactor, bUseDCaptureCommand, isLiveFinger, isFakeFinger, getFpImageEx)) {
			if (bUseSmartCapture) {
                getFpImageEx[0] = CaptureSmartImage(nexDetector, nFakeLevel, imgBuf, nGainFactor, isFakeFinger[0], bInvertImage);
            } else {
                getFpImageEx[0] = CaptureNormalImage(nexDetector, nFakeLevel, imgBuf, nGainFactor, iFPExposure, isLiveFinger[0], bInvertImage);
            }

            // Fake level 0 leaves the LED on, as Start set it.
            if (nFakeLevel >= 1) {
                SetLedOn(false);
            }

        }

        return getFpImageEx[0];
    }

    /**
     * Returns 63 for a missing detector, 62 when the detector rules the image fake, and 0
     * otherwise. The fake score is read but not returned.
     */
    public long CheckNexLiveness(NexLiveFingerDetector nexDetector, byte[] imgBuf, int width, int height) {
        long nError = 0;
        if (nexDetector == null) {
            nError = 63L;
            return nError;
        }

        double[] fakeScore = new double[1];
        fakeScore[0] = 0.0;
        boolean bIsFakeFinger = nexDetector.IsFake(imgBuf, width, height, fakeScore);

        if (bIsFakeFinger) {
            nError = 62L;
        } else {
            nError = 0;
        }

        return nError;
    }
}
