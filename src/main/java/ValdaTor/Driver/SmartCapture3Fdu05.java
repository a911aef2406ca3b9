/*
 * Captures one fingerprint image through a sensor and a fake-detection helper. A caller runs Start
 * to read the touch state and set the LED, then GetImage one or more times, then End to switch the
 * LED off. GetImage first checks for a finger with IsLiveFinger. It then takes either a normal
 * capture at a given brightness or exposure, or a smart capture that measures the gray quality of
 * a first image, picks a new brightness and captures again, retrying once more if the image is
 * lined. Shared fields hold the LED state, the last touch state and whether the next capture must
 * first program its starting brightness, and an optional detail record collects per-capture
 * results.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu05
{
    private boolean m_bIsLiveFinger;
    private boolean m_bLedOn;
    /**
     * True when the next capture must program brightness or exposure before capturing.
     * InitMembers, Start and a smart recapture set it, and CaptureNormalImage clears it once
     * applied.
     */
    private boolean m_bSetInitBrightnessForCapture;
    private boolean m_bUseDCaptureCommand;
    private int m_iInitBrightness;
    private ISensor m_pFDU;
    private FakeDetect m_pFakeDetector;
    /**
     * Optional result record that may be null, in which case every statistics write is skipped;
     * close drops it.
     */
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;
    /**
     * These match the sizes of the brightnesses and capture_times arrays in SMART_CAPTURE3_DETAIL.
     */
    public static final int SC3_DETAIL_MAX_IMAGES = 3;
    public static final int SC3_DETAIL_VERSION = 2;
    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu05";
    /**
     * CaptureNormalImage checks for device id 6 to choose between setting brightness and setting
     * exposure.
     */
    private long m_nDeviceId;

    public SmartCapture3Fdu05(FakeDetect fakeDetect) {
        this.InitMembers(fakeDetect, (SMART_CAPTURE3_DETAIL) null);
    }

    public SmartCapture3Fdu05(FakeDetect fakeDetect, SMART_CAPTURE3_DETAIL detail) {
        this.InitMembers(fakeDetect, detail);
    }

    /**
     * fakeDetect must be non-null, because the sensor, the starting brightness and the device id
     * are all read from it. The zero given to m_iInitBrightness is overwritten two lines later.
     */
    public void InitMembers(FakeDetect fakeDetect, SMART_CAPTURE3_DETAIL detail) {
        SGLog.d(TAG,"Enter InitMembers()");
        this.m_pFakeDetector = fakeDetect;
        this.m_pSCDetail = detail;
        this.m_iInitBrightness = 0;
        this.m_bLedOn = false;
        this.m_bIsLiveFinger = false;
        this.m_bUseDCaptureCommand = false;
        this.m_pFDU = this.m_pFakeDetector.GetFDU();
        this.m_iInitBrightness = this.m_pFakeDetector.GetFakeBrightness();
        this.m_bSetInitBrightnessForCapture = true;
        this.m_nDeviceId = this.m_pFakeDetector.GetDeviceId();
    }

    /**
     * Only the detail record is released; the sensor and LED are left as they are, so End is still
     * needed to turn the LED off.
     */
    public void close() {
        this.m_pSCDetail = null;
    }

    /**
     * Stores the current touch state as the baseline that IsLiveFinger compares against, and
     * ignores the touch-chip return code. Level 0 turns the LED on at once because that level
     * never checks the touch chip; other levels keep it off until a finger is seen. Always returns
     * 0.
     */
    public long Start(int level, boolean useDCaptureCommand) {
        SGLog.d(TAG,"Enter Start()");
        this.m_bUseDCaptureCommand = useDCaptureCommand;
        this.m_bSetInitBrightnessForCapture = true;
        boolean[] touched = new boolean[1];
        this.m_pFDU.getStatusOfTouchChip(touched);
        this.m_bIsLiveFinger = touched[0];
        if (level == 0) {
            SetLedOn(true);
        } else {
            SetLedOn(false);
        }
        return 0;
    }

    public long End() {
        SGLog.d(TAG,"Enter End()");
        SetLedOn(false);
        return 0;
    }

    /**
     * The sensor is called only when the requested state differs from the cached one, and the
     * cache changes only when that call returns 0. A failed switch can therefore be retried, and a
     * request for the state already held returns 0 without touching hardware.
     */
    public long SetLedOn(boolean ledOn) {
        SGLog.d(TAG,"Enter SetLedOn()");
        long result = 0;
        if (ledOn != this.m_bLedOn) {
            result = this.m_pFDU.setLedOnEx(ledOn);
            if (result == 0)
                this.m_bLedOn = ledOn;
        }
        return result;
    }

    /**
     * Returns whether a finger is present and reports the dump decision, the gray quality (always
     * -1 here) and an error code through the optional one-element arrays. Level 0 assumes a finger
     * and dumps only when forced. Higher levels read the touch chip and report 57 when no finger
     * is on it.
     */
    private boolean IsLiveFinger(int level, int brightness, boolean forceDump, boolean[] outDumpFrame, int[] outGrayQuality, long[] outError) {
        SGLog.d(TAG,"Enter IsLiveFinger()");
        boolean changed = true;
        boolean fingerOn = false;
        long error = 0;
        boolean dumpFrame = false;
        int[] grayQuality = {-1};
        if (level == 0) {
            fingerOn = true;
            dumpFrame = forceDump;
        } else if (level >= 1) {
            boolean[] touched = new boolean[1];
            error = this.m_pFDU.getStatusOfTouchChip(touched);
            fingerOn = touched[0];
            if (error == 0) {
                if (fingerOn) {
                    // a new frame is needed when forced or when the touch state changed
                    if (!forceDump) {
                        // Example: with forceDump false and a finger now present, a stored state
                        // of true gives changed false and no dump, while a stored state of false
                        // gives a dump.
                        changed = fingerOn != this.m_bIsLiveFinger;
                    }
                    error = 0;
                    dumpFrame = changed;
                } else {
                    // no finger on the sensor
                    error = 57;
                }
            }
            // In finger-detection mode 2, the cached LED state is sent to the sensor again
            // whatever the touch result was.
            if (this.m_pFDU.HowToDetectFinger() == 2) {
                this.m_pFDU.setLedOnEx(this.m_bLedOn);
            }
            // The baseline is updated even when the touch read failed, so the next call compares
            // against this reading.
            this.m_bIsLiveFinger = fingerOn;
            if (error == 0) {
                SetLedOn(true);
            }
        }
        if (outDumpFrame != null) {
            outDumpFrame[0] = dumpFrame;
        }
        if (outGrayQuality != null) {
            outGrayQuality[0] = grayQuality[0];
        }
        if (outError != null) {
            outError[0] = error;
        }
        return fingerOn;
    }

    /**
     * Level 0 reports a finger without querying hardware and returns 0; the touched array may be
     * null.
     */
    public long GetStatusOfTouchChip(int level, boolean[] touched) {
        SGLog.d(TAG,"Enter GetStatusOfTouchChip()");
        long result = 0;
        boolean[] status = {false};
        if (level >= 1) {
            result = this.m_pFDU.getStatusOfTouchChip(status);
        } else {
            status[0] = true;
        }
        if (touched != null) {
            touched[0] = status[0];
        }
        return result;
    }

    /**
     * After a successful capture, the finger is checked again unless the detection mode is 2, in
     * which case it is assumed present. A touch-chip error replaces the result, and a finger that
     * is gone yields 57. At level 0 the check always reports a finger.
     */
    public long CaptureImage(int level, byte[] buffer, boolean autoOn, boolean useDCapture, int[] width, int[] height, boolean[] flags) {

        long captureImage = this.m_pFDU.captureImage(buffer, autoOn, useDCapture, width, height, flags);
        if (captureImage == 0) {
            boolean fingerOn = this.m_pFDU.HowToDetectFinger() == 2;
            if (!fingerOn) {
                boolean[] touched = new boolean[1];
                captureImage = GetStatusOfTouchChip(level, touched);
                fingerOn = touched[0];
            }
            if (!fingerOn) {
                // finger left the sensor during capture
                captureImage = 57;
            }
        }
        return captureImage;
    }

    /**
     * Only the first capture after Start or InitMembers applies the brightness or exposure
     * argument and always dumps a frame; later captures dump only when dumpFrame is set. The
     * detail fields are zeroed first, and error_code ends up holding the capture result.
     */
    public long CaptureNormalImage(int level, byte[] buffer, int brightness, long exposure, boolean dumpFrame, boolean autoOn) {
        SGLog.d(TAG,"Enter CaptureNormalImage()");
        boolean doDump = true;
        int[] width = {0};
        int[] height = {0};
        boolean[] flags = {true};
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.gray_quality = 0;
            this.m_pSCDetail.init_brightness = 0;
            this.m_pSCDetail.smart_brightness = 0;
            this.m_pSCDetail.number_of_captures = 0;
            this.m_pSCDetail.error_code = 0;
            this.m_pSCDetail.line_diff_max = 0;
        }
        if (this.m_bSetInitBrightnessForCapture) {
            if (this.m_nDeviceId == 6)
                this.m_pFDU.setBrightnessEx(brightness, false);
            else
                this.m_pFDU.setExposureEx(exposure, 0);
            this.m_bSetInitBrightnessForCapture = false;
        } else {
            doDump = dumpFrame;
        }
        long result = 0;
        this.m_pFDU.setIRLedOn();
        boolean useDCapture = this.m_bUseDCaptureCommand;
        // Both branches pass false as useDCapture and differ only in whether a frame is dumped.
        // When the D capture command is enabled, no dump is done and capture uses it.
        if (!useDCapture)
        {
            if (doDump)
            {
                DumpFrame();
                useDCapture = false;
            }
            else
            {
                useDCapture = doDump;
            }
        }

        result = CaptureImage(level, buffer, autoOn, useDCapture, width, height, flags);
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.error_code = result;
        }
        return result;
    }

    /**
     * The brightness argument is not read, and grayQuality is overwritten by the measured value.
     * brightnessEx carries the status of each step; once it is nonzero, every later step is
     * skipped and that code is returned and stored as error_code.
     */
    public long CaptureSmartImage(int level, byte[] buffer, int brightness, int grayQuality, boolean autoOn) {
        SGLog.d(TAG,"Enter CaptureSmartImage()");
        int[] width = {0};
        int[] height = {0};
        boolean[] flags = {true};
        boolean[] irLedOn = {true};
        int smart_brightness = this.m_iInitBrightness;
        long elapsed = 0;
        int index;
        boolean useDCapture;
        long currentTimeMillis;
        width[0] = 0;
        height[0] = 0;
        flags[0] = true;
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.gray_quality = 0;
            this.m_pSCDetail.init_brightness = this.m_iInitBrightness;
            this.m_pSCDetail.smart_brightness = 0;
            this.m_pSCDetail.number_of_captures = 0;
            this.m_pSCDetail.error_code = 0;
            this.m_pSCDetail.line_diff_max = 0;
        }
        long brightnessEx = 0L;
        // When the flag is false, the capture runs at whatever brightness the sensor already
        // holds, with no dump. The flag is only ever set to true in this method.
        if (this.m_bSetInitBrightnessForCapture) {
            brightnessEx = this.m_pFDU.setBrightnessEx(this.m_iInitBrightness, false);
            if (brightnessEx == 0) {
                DumpFrame();
            }
        }
        if (brightnessEx == 0) {
            useDCapture = this.m_bUseDCaptureCommand;
            // The IR LED state read before the first capture is passed later to
            // GetSmartBrightness.
            this.m_pFDU.getStatusOfIRLed(irLedOn);
            currentTimeMillis = System.currentTimeMillis();
            brightnessEx = CaptureImage(level, buffer, autoOn, useDCapture, width, height, flags);
            elapsed = System.currentTimeMillis() - currentTimeMillis;
        }
        if (brightnessEx == 0) {
            grayQuality = this.m_pFakeDetector.GetGrayQuality(width[0], height[0], buffer, flags[0]);
            if (brightnessEx == 0) {
                if (this.m_pSCDetail != null) {
                    index = this.m_pSCDetail.number_of_captures;
                    this.m_pSCDetail.gray_quality = grayQuality;
                    // number_of_captures was reset to 0 above, and at most three captures are
                    // recorded per call (first, recapture and lined retry), so the index stays
                    // within the three slots of capture_times.
                    this.m_pSCDetail.capture_times[index] = elapsed;
                    this.m_pSCDetail.number_of_captures++;
                }
            }
        }
        if (brightnessEx == 0) {
            boolean recapture;
            // pick a brightness from the first image's gray quality and capture again with it
            smart_brightness = this.m_pFakeDetector.GetSmartBrightness(grayQuality, smart_brightness, this.m_iInitBrightness, irLedOn[0]);
            this.m_pFDU.setIRLedOn();
            if (this.m_pSCDetail != null) {
                this.m_pSCDetail.smart_brightness = smart_brightness;
            }
            if (smart_brightness >= 0) {
                recapture = true;
                // The sensor now runs at the smart brightness, so the flag makes the next call
                // restore the initial brightness and dump a frame first.
                this.m_bSetInitBrightnessForCapture = true;
                brightnessEx = this.m_pFDU.setBrightnessEx(smart_brightness, false);
            } else {
                recapture = false;
            }
            if (recapture && brightnessEx == 0) {
                useDCapture = this.m_bUseDCaptureCommand;
                DumpFrame();
                currentTimeMillis = System.currentTimeMillis();
                brightnessEx = CaptureImage(level, buffer, autoOn, useDCapture, width, height, flags);
                elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (brightnessEx == 0) {
                    if (this.m_pSCDetail != null) {
                        index = this.m_pSCDetail.number_of_captures;
                        this.m_pSCDetail.capture_times[index] = elapsed;
                        this.m_pSCDetail.number_of_captures++;
                    }
                }
            }
            if (brightnessEx == 0) {
                boolean lined;
                int[] lineDiffMax = {0};
                // Checks the final image for lines with a threshold argument of 20 and stores the
                // largest line difference found.
                lined = this.m_pFakeDetector.IsLinedImage(width[0], height[0], buffer, 20, lineDiffMax);
                if (this.m_pSCDetail != null) {
                    this.m_pSCDetail.line_diff_max = lineDiffMax[0];
                }
                // a lined image is captured once more
                if (lined) {
                    // The retry keeps the current brightness and does not dump a frame, and its
                    // image is not checked for lines again.
                    useDCapture = this.m_bUseDCaptureCommand;
                    currentTimeMillis = System.currentTimeMillis();
                    brightnessEx = CaptureImage(level, buffer, autoOn, useDCapture, width, height, flags);
                    elapsed = System.currentTimeMillis() - currentTimeMillis;
                    if (brightnessEx == 0) {
                        if (this.m_pSCDetail != null) {
                            index = this.m_pSCDetail.number_of_captures;
                            this.m_pSCDetail.capture_times[index] = elapsed;
                            this.m_pSCDetail.number_of_captures++;
                        }
                    }
                }
            }
        }
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.error_code = brightnessEx;
        }
        return brightnessEx;
    }

    /**
     * Does nothing while the D capture command is in use. A nonzero dump result triggers an imager
     * reset, whose own result is ignored.
     */
    public void DumpFrame() {
        SGLog.d(TAG,"Enter DumpFrame()");
        if (!this.m_bUseDCaptureCommand && this.m_pFDU.dumpFrame() != 0) {
            this.m_pFDU.resetCMOSImager();
        }
    }

    /**
     * When IsLiveFinger reports no finger, its error is returned without any capture; for example,
     * level 1 with no finger returns 57. After a capture at level 1 or higher the LED is switched
     * off, while level 0 leaves it on until End.
     */
    public long GetImage(byte[] buffer, int level, int brightness, long exposure, boolean forceDump, boolean autoOn, boolean smartCapture) {
        SGLog.d(TAG,"Enter GetImage()");
        int[] grayQuality = new int[1];
        long[] error = new long[1];
        boolean[] dumpFrame = {false};
        error[0] = 0;
        grayQuality[0] = -1;
        if (IsLiveFinger(level, brightness, forceDump, dumpFrame, grayQuality, error)) {
            if (smartCapture) {
                error[0] = CaptureSmartImage(level, buffer, brightness, grayQuality[0], autoOn);
            } else {
                error[0] = CaptureNormalImage(level, buffer, brightness, exposure, dumpFrame[0], autoOn);
            }
            if (level >= 1) {
                SetLedOn(false);
            }
        }
        return error[0];
    }

    /**
     * The fake check runs only when the capture returned 0, a detector is given and level is above
     * 1. At level 0 or 1 the image is taken as real, and a fake result turns the status into 62.
     */
    public long GetImage(NexLiveFingerDetector detector, byte[] buffer, int level, int brightness, long exposure, boolean forceDump, boolean autoOn, boolean smartCapture, boolean reserved) {
        SGLog.d(TAG,"Enter GetImage(NexLiveFingerDetector)");
        long status = GetImage(buffer, level, brightness, exposure, forceDump, autoOn, smartCapture);
        SGLog.d(TAG,"GetImage() - Before NexID dwStatus=[" + status + "]");
        if (status == 0 && detector != null) {
            boolean isFake;
            double[] score = {0.0d};
            if (level > 1) {
                isFake = detector.IsFake(buffer, 300, 400, score);
            } else {
                isFake = false;
            }
            SGLog.d(TAG,"GetImage() - After nlfdEngine.IsFake() bIsFake=[" + isFake + "] score=[" + score[0] + "]");
            if (isFake) {
                // fake finger detected
                status = 62;
            }
        }
        return status;
    }

    /**
     * Per-call capture statistics filled by CaptureNormalImage and CaptureSmartImage when one is
     * passed to the constructor.
     */
    public static class SMART_CAPTURE3_DETAIL {
        public long capture_speed;
        public long error_code;
        public int gray_quality;
        public int image_height;
        public int image_size;
        public int image_width;
        public byte[] images;
        public int init_brightness;
        public int line_diff_max;
        public int num_of_brightnesses;
        public int num_of_images;
        public int number_of_captures;
        public int size;
        public int smart_brightness;
        public int version;
        public int[] brightnesses = new int[11];
        public long[] capture_times = new long[3];

        /**
         * Byte size computed as 12 ints, 11 brightness ints, one more int, one long and 3
         * capture-time longs. For example, with intLength 4 and longLength 8 this gives 48 + 44 +
         * 4 + 8 + 24 = 128.
         */
        public static int length() {
            return (DataConversion.intLength * 12) + (DataConversion.intLength * 11) + DataConversion.intLength + (DataConversion.longLength) + (DataConversion.longLength * 3);
        }
    }
}
