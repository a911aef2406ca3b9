/*
 * Runs one capture session on the sensor supplied by a FakeDetect object. Each capture is either a
 * plain capture at a fixed brightness or exposure, or a two-pass smart capture that captures again
 * at a brightness the detector suggests. Start records the command mode, the touch state and the
 * LED state and resets the capture counter. GetImage checks for a finger and sends the work to one
 * of the capture paths, and End turns the LED off. m_bSetInitBrightnessForCapture and m_nCaptureNo
 * carry over between calls, and when a detail record was supplied, each capture path resets and
 * refills it.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture3Fdu09a
{
    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu09a";
    /**
     * Supplies the sensor, the device id and the initial brightness, and computes gray quality and
     * the smart brightness; InitMembers dereferences it, so it must not be null.
     */
    private FakeDetect m_pFakeDetector;
    private ISensor    m_pFDU;
    private boolean    m_bUseDCaptureCommand;
    private long       m_nDeviceId;
    private boolean    m_bSingleCapture;
    private boolean	   m_bIsLiveFinger;

    /**
     * Optional statistics record; every write below is guarded by a null check, and close() drops
     * the reference.
     */
    private SMART_CAPTURE3_DETAIL 	m_pSCDetail;

    /**
     * Read once from the detector at init; smart capture starts from this brightness whenever the
     * init flag is set.
     */
    private int	  m_iInitBrightness;
    /**
     * Counts successful captures since Start, and is reset when GetImage finds no finger;
     * CaptureNormalImage treats zero as the first image of a session.
     */
    private int	  m_nCaptureNo;
    private boolean m_bStatusOfLed;
    private boolean m_bStatusOfIr;
    /**
     * Holds the last LED state the sensor accepted, so SetLedOn can skip calls that would change
     * nothing.
     */
    private boolean m_bLedOn; // internal application-defined flag for turn on/off led.
    /**
     * While true, the next capture applies a brightness before capturing; Start sets it, and smart
     * capture sets it again whenever it applies a new brightness.
     */
    private boolean m_bSetInitBrightnessForCapture;
    private Context mContext;

    /**
     * Equals the width times the height, 300 × 400 = 120000 bytes.
     */
    public static final int SCAPTURE_SIZE_IMAGE = 120000;
    public static final int SCAPTURE_WIDTH_IMAGE = 300;
    public static final int SCAPTURE_HEIGHT_IMAGE = 400;

    /**
     * Level 0 skips the touch chip and treats the finger as present; level 1 and above query the
     * chip.
     */
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    public static final int SC3_DETAIL_MAX_IMAGES = 3;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;
    public static final int SC3_DETAIL_VERSION = 2;
    public static class SMART_CAPTURE3_DETAIL 
    {
        public int	 line_diff_max;
        public int	 number_of_captures;
        public int	 init_brightness;
        public int	 gray_quality;
        public int	 smart_brightness;
        public int	 size;
        public int	 num_of_brightnesses;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];

        public int	 image_width;
        public int	 image_height;
        public int	 image_size;
        public int	 num_of_images;
        public byte[] images;
        public long  capture_speed;
        public long  error_code;
        public int	 version;

        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];

        /**
         * Adds 24 int slots and 4 long slots, with the brightnesses and capture_times arrays
         * counted at their fixed sizes; the images byte array adds nothing.
         */
        public static int length()
        {
            return(
                    DataConversion.intLength 		+			// int	 line_diff_max;
                            DataConversion.intLength 		+			// int	 number_of_captures;
                            DataConversion.intLength 		+			// int	 init_brightness;
                            DataConversion.intLength 		+			// int	 gray_quality;
                            DataConversion.intLength 		+			// int	 smart_brightness;
                            DataConversion.intLength 		+			// int	 size;
                            DataConversion.intLength 		+			// int	 num_of_brightnesses;
                            DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS 		+			// int[] brightnesses;
                            DataConversion.intLength 		+
                            DataConversion.intLength 		+
                            DataConversion.intLength 		+
                            DataConversion.intLength 		+
                            DataConversion.intLength 		+
                            DataConversion.longLength 		+
                            DataConversion.intLength 		+
                            DataConversion.longLength * SC3_DETAIL_MAX_IMAGES		//  long[] capture_times;
            );
        }
    }

    /**
     * Leaves mContext null and the detail record unset.
     */
    public SmartCapture3Fdu09a(FakeDetect pFakeDetector)
    {
        InitMembers(pFakeDetector, null);
    }
    public SmartCapture3Fdu09a(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSmartCaptureDetail, Context context)
    {
        mContext = context;
        InitMembers(pFakeDetector, pSmartCaptureDetail);
    }
    /**
     * Can also be called again to bind the object to another detector, which resets the capture
     * counter and the LED flag.
     */
    public void InitMembers(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;

        m_iInitBrightness = 0;
        m_bStatusOfLed = false;
        m_bStatusOfIr = false;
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
    /**
     * Drops only the detail record; the sensor, the LED and the counters keep their state.
     */
    public void close()
    {
        m_pSCDetail = null;
    }

    /**
     * Ignores the error from the touch chip query, so a failed read leaves m_bIsLiveFinger false;
     * level 0 turns the LED on and any other level turns it off.
     */
    public long Start(int nFakeDetectLevel, boolean bUseDCaptureCommand)
    {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;

        boolean[] bTouch = new boolean[1];
        m_pFDU.getStatusOfTouchChip(bTouch);
        m_bIsLiveFinger = bTouch[0];

        if (nFakeDetectLevel == FAKE_DETECTION_LEVEL_0){
            // Turn on the LED .
            SetLedOn(true);
        }
        else{
            // Turn off the LED .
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
     * Example: with m_bLedOn false, SetLedOn(true) calls the sensor, and the flag becomes true
     * only if that call returns 0; a second SetLedOn(true) then returns 0 without touching the
     * sensor.
     */
    public long SetLedOn(boolean bOn) {
        long nError = 0;
        // Switch the LED only when its state changes
        if (bOn != m_bLedOn) {
            nError = m_pFDU.setLedOnEx(bOn);
            if (nError == 0)
                m_bLedOn = bOn;
        }

        return nError;
    }

    /**
     * The return value is the raw touch reading, and pbLive carries the verdict; piLiveResult
     * receives -1 on every path.
     */
    private boolean IsLiveFinger(int nFakeDetectLevel, int iFeatures, boolean bUseLiveFinger, boolean[] pbLive, int[] piLiveResult, long[] pError) {
        int iLiveResult = -1;
        long nError = 0;

        boolean bIsLiveFinger = false;
        boolean bLive = false;

        // Level 0 passes without touching the sensor; a negative level matches neither branch and
        // reports no finger with no error.
        if (nFakeDetectLevel == FAKE_DETECTION_LEVEL_0) {
            bLive = true;
            bIsLiveFinger = true;
        }
        else if (nFakeDetectLevel >= FAKE_DETECTION_LEVEL_1) {
            boolean[] bTouch = new boolean[1];
            nError = m_pFDU.getStatusOfTouchChip(bTouch);
            bLive = bTouch[0];

            if (nError == 0) {
                if (bLive)
                    bIsLiveFinger = true;
                else {
                    bIsLiveFinger = false;
                    nError = 57; // finger not detected
                }
            }
            // When HowToDetectFinger returns 2, the cached LED state is sent straight to the
            // sensor, bypassing SetLedOn's change check.
            if (m_pFDU.HowToDetectFinger() == 2)
                m_pFDU.setLedOnEx(m_bLedOn);
            m_bIsLiveFinger = bLive;
            // The LED is switched on only after a successful finger check.
            if( nError == 0)
                SetLedOn(true);
        }
        if (pbLive != null)
            pbLive[0] = bIsLiveFinger;
        if (piLiveResult != null)
            piLiveResult[0] = iLiveResult;
        if (pError != null)
            pError[0] = nError;

        return bLive;
    }

    /**
     * Returns 0 at level 0 and reports live; at higher levels it passes on the chip's error and
     * reading.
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
     * The counter grows only after a successful capture; a failed touch chip query or a missing
     * finger then overwrites the result, so a caller can get 57 even though pImage was filled.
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
     * The caller's bCaptureFirstImage is replaced only while the init flag is set. For example,
     * right after Start the flag is true and the counter is 0, so the first image flag becomes
     * true and the flag is cleared; later calls keep the caller's value.
     */
    public long CaptureNormalImage(NexLiveFingerDetector nexLiveFingerDetector, int nFakeDetectLevel, byte[] pImage, int iFakeBrightness, long nCaptureExposure, boolean bCaptureFirstImage, boolean bUseLiveFinger) {
        long nError = 0;
        int[] piGrayQuality = new int[1];
        int[] piWhiteQuality = new int[1];
        boolean[] bLive = new boolean[1];

        piGrayQuality[0] = 0;
        piWhiteQuality[0] = 0;
        bLive[0] = true;

        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }
        if (m_bSetInitBrightnessForCapture) {
            // Device ids 10 and 18 take the fake brightness, and any other id takes the exposure
            // value instead.
            if (m_nDeviceId == 10)
            {
                m_pFDU.setBrightnessEx(iFakeBrightness, false);
            } else if (m_nDeviceId == 18)
            {
                m_pFDU.setBrightnessEx(iFakeBrightness, false);
            } else {
                m_pFDU.setExposureEx(nCaptureExposure, 0);
            }
            bCaptureFirstImage = (m_nCaptureNo == 0);
            m_bSetInitBrightnessForCapture = false;
        }
        nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);
        if (m_pSCDetail != null)
            m_pSCDetail.error_code = nError;

        return nError;
    }

    // ---------------------------------------------------------------------------
    public long CaptureSmartImage(NexLiveFingerDetector nexLiveFingerDetector, int nFakeDetectLevel, byte[] pImage, int iFakeBrightness, int iGrayQuality, boolean bUseLiveFinger) {
        int iSmartBrightness;

        long nError = 0;
        int[] piGrayQuality = new int[1];
        int[] piWhiteQuality = new int[1];
        boolean[] bLive = new boolean[1];
        boolean[] bIrLed = new boolean[1];
        bIrLed[0] = true;

        long nCaptureTime = 0, nCaptureStartTime, nCaptureEndTime;
        boolean bCaptureFirstImage = false;

        int iFakeBrightness_3_0 = m_iInitBrightness;
        boolean bUseDCaptureCommand = m_bUseDCaptureCommand;

        piGrayQuality[0] = 0;
        piWhiteQuality[0] = 0;
        bLive[0] = true;


        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = iFakeBrightness_3_0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        // While the init flag is set, the initial brightness is reapplied, and the first capture
        // uses direct command mode whatever Start chose.
        if (m_bSetInitBrightnessForCapture) {
            nError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
            bUseDCaptureCommand = true;
        }
        if (nError == 0) {
            // If this call does not change it, the IR reading stays at its default of true when
            // passed to GetSmartBrightness.
            m_pFDU.getStatusOfIRLed(bIrLed);

            nCaptureStartTime = System.currentTimeMillis();
            nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bUseDCaptureCommand, piGrayQuality, piWhiteQuality, bLive);

            nCaptureEndTime = System.currentTimeMillis();
            nCaptureTime = nCaptureEndTime - nCaptureStartTime;
        }

        if (nError == 0) {
            iGrayQuality = m_pFakeDetector.GetGrayQuality(piGrayQuality[0], piWhiteQuality[0], pImage, bLive[0]);

            if (nError == 0) {
                if (m_pSCDetail != null) {

                    // capture_times is indexed by the running capture count, so each successful
                    // pass appends one time.
                    int i = m_pSCDetail.number_of_captures;

                    m_pSCDetail.gray_quality = iGrayQuality;
                    m_pSCDetail.capture_times[i] = nCaptureTime;
                    m_pSCDetail.number_of_captures++;

                }
            }

        }

        if (nError == 0) {
            // A negative result keeps the current image; a value of zero or more is applied and
            // the image is captured again.
            iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iFakeBrightness_3_0, m_iInitBrightness, bIrLed[0]);

            if (m_pSCDetail != null)
                m_pSCDetail.smart_brightness = iSmartBrightness;

            bCaptureFirstImage = false;

            if (iSmartBrightness >= 0) {
                // The flag stays set after a new brightness, so the next call starts again from
                // the initial brightness.
                m_bSetInitBrightnessForCapture = true;
                nError = m_pFDU.setBrightnessEx(iSmartBrightness, false);
                bCaptureFirstImage = true;
            } else {
                m_bSetInitBrightnessForCapture = false;
            }

            // Capture again with the adjusted brightness
            if (bCaptureFirstImage && (nError == 0)) {
                nCaptureStartTime = System.currentTimeMillis();
                // This pass overwrites pImage with the image taken at the new brightness.
                nError = CaptureImage(nFakeDetectLevel, pImage, bUseLiveFinger, bCaptureFirstImage, piGrayQuality, piWhiteQuality, bLive);
                nCaptureEndTime = System.currentTimeMillis();
                nCaptureTime = nCaptureEndTime - nCaptureStartTime;

                if (nError == 0) {
                    if (m_pSCDetail != null) {
                        int i = m_pSCDetail.number_of_captures;

                        m_pSCDetail.capture_times[i] = nCaptureTime;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }
        // Records the outcome of the last step reached, whether it came from a capture or from a
        // brightness change.
        if (m_pSCDetail != null)
            m_pSCDetail.error_code = nError;

        return nError;
    }

    /**
     * Dumps a frame only when direct command mode was not chosen at Start.
     */
    public void DumpFrame() {
        if (!m_bUseDCaptureCommand)
            m_pFDU.dumpFrame();

    }

    // ---------------------------------------------------------------------------
    public long GetImage(NexLiveFingerDetector nexLiveFingerDetector, byte[] pImage, int nFakeDetectLevel, int iFakeBrightness, long nCaptureExposure, boolean bCaptureFirstImage, boolean bUseLiveFinger, boolean bSmartCapture) {

        long[] pError = new long[1];

        boolean[] pbLive = new boolean[1];

        int[] piLiveResult = new int[1];

        pError[0] = 0;
        piLiveResult[0] = -1;

        if (IsLiveFinger(nFakeDetectLevel, iFakeBrightness, bCaptureFirstImage, pbLive, piLiveResult, pError)) {

            if (bSmartCapture)
                pError[0] = CaptureSmartImage(nexLiveFingerDetector, nFakeDetectLevel, pImage, iFakeBrightness, piLiveResult[0], bUseLiveFinger);
            else
                pError[0] = CaptureNormalImage(nexLiveFingerDetector, nFakeDetectLevel, pImage, iFakeBrightness, nCaptureExposure, bCaptureFirstImage, bUseLiveFinger);

        }
        else {
            m_nCaptureNo = 0;
        }
        return pError[0];
    }

    /**
     * The detector's score is discarded; only the fake verdict decides the result.
     */
    public long CheckNexLiveness(NexLiveFingerDetector nexLiveFingerDetector, byte[] images, int width, int height){
        if (nexLiveFingerDetector == null)
            return 63; // no liveness detector

        long nError = 0;
        double[] dLiveDetectionScore = new double[1];
        dLiveDetectionScore[0] = 0;
        boolean bResult = nexLiveFingerDetector.IsFake(images,width,height,dLiveDetectionScore);
        if(bResult){
            return 62; // fake finger
        }else{
            return nError;
        }
    }

}
