/*
 * Drives a USB fingerprint camera through the device object in m_au3826 and a native library
 * loaded when the class loads, implementing the ISensor operations. The constructor creates the
 * native instance and sets default image geometry. openDevice opens USB, checks the product ID and
 * then runs initDevice, which programs sensor registers, loads firmware data, builds the
 * brightness and gain tables, creates the fake detector and smart-capture objects, and applies the
 * starting brightness. getImage and getLiveImage capture through SmartCapture4Fdu10a, while
 * ReadImage turns raw frames into mirrored, rotated and masked images. Methods share m_imageInfo
 * (geometry and buffers), the brightness and gain tables, and m_ErrorCode, which most public calls
 * overwrite.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.melrizo.alcamsdk.ValdaTorDevice;

public class Fdu10aISensor extends ISensor {
    /**
     * Count of serial-number characters; each sits at an even offset of the EEPROM area, so 15 * 2
     * = 30 bytes covers MAP_LEN_SERIALNUMBER exactly.
     */
    private static final int SN_LEN = 15;
    private static final String TAG = "ValdaTor.Driver.Fdu10aISensor";
    /**
     * Changed only by vxdSetAcquisitionMode. While true, getImage and getLiveImage leave the LED
     * alone, and CheckLiveFinger reads one more full frame after it detects a finger.
     */
    boolean m_bIsAcquisitionMode;
    /**
     * Created in vxdOpenUSB, so it is null until openDevice runs; among the vxd helpers only
     * vxdSetLedOn and vxdCloseUSB check it for null first.
     */
    private ValdaTorDevice m_au3826;
    private DEVICE_ID_INFO m_deviceIdInfo;
    DeviceInfoParam m_deviceInfo2;
    private FP_IMAGE_INFO m_imageInfo;
    private SGLog log;
    /**
     * Each entry is a {register, value} pair that InitGammaTable writes in array order, so
     * reordering entries changes the sequence sent to the sensor.
     */
    byte[][] GC2145_REG_GAMMA_TABLE = new byte[][]{new byte[]{-2, 0}, new byte[]{-128, 87}, new byte[]{-2, 2}, new byte[]{16, 0}, new byte[]{17, 0}, new byte[]{18, 0}, new byte[]{19, 0}, new byte[]{20, 0}, new byte[]{21, 0}, new byte[]{22, 0}, new byte[]{23, 0}, new byte[]{24, 0}, new byte[]{25, 12}, new byte[]{26, 25}, new byte[]{27, 38}, new byte[]{28, 51}, new byte[]{29, 76}, new byte[]{30, 102}, new byte[]{31, 127}, new byte[]{32, -103}, new byte[]{33, -78}, new byte[]{34, -52}, new byte[]{35, -1}, new byte[]{36, -1}, new byte[]{37, -1}, new byte[]{-2, 0}};
    public long jniLoadStatus;
    /**
     * Last score from IprocUtilCheckImageQuality2; getImage resets it to 0 when capture fails, and
     * getLiveImage compares it against the requested threshold.
     */
    int m_lstImageQuality;
    boolean m_nLiveFingerLogEnable;
    NexLiveFingerDetector m_nlfdEngine;
    Fdu10aFwData m_pFwData;
    SmartCapture4Fdu10a.SMART_CAPTURE3_DETAIL m_pSc3Details;
    boolean m_bNexIdEnabled;
    /**
     * Brightness index from the most recent setBrightnessEx. ReadImageData compares it with
     * m_prevBrightness and reads one extra frame when they differ.
     */
    int m_curBrightness;
    int m_prevBrightness;
    /**
     * Brightness indexes from 0 to this value take their exposure straight from the tables in
     * setExposureEx and copy one shared gain in SetGainTable.
     */
    private static final int MAX_DARK_BRIGHTNESS=10;
    private static final int MAX_GAIN = 208;
    private static final int MIN_GAIN = 64;
    /**
     * Integration time for each brightness index 0..100, filled by SetBrightnessTable. The Ex
     * table holds the same values doubled.
     */
    private int[] m_dwBrightnesses;
    private int[] m_dwBrightnessesEx;
    /**
     * Gain per brightness index, 80 entries; setBrightnessEx uses DEFAULT_GAIN for any index of 80
     * or more so it never reads past the end.
     */
    byte[] m_byGains;
    private boolean m_bModifyImage;
    /**
     * Receives the whole 1400 x 1000 sensor frame before ReadImageData copies out the frame window
     * rows; the extra byte makes it one longer than the frame.
     */
    byte[] m_fullframeBuffer;
    boolean m_bUseImageCrop;
    byte[] m_byBackLedValues;
    private int m_nDeviceModel;
    private int m_nCmosType;
    private FakeDetectFdu10a m_pFakeDetector;
    private SmartCapture4Fdu10a m_pSmartCapture;
    private int m_nFakeDetectionLevel;
    private boolean m_bTurnOnIRLed;
    private boolean m_bUseSmartCapture;
    private boolean m_bGainControl;
    private int m_nMinGain;
    private int m_nMaxGain;
    private static final int MAX_GAIN_TABLE = 80;
    private static final int MAX_BRIGHTNESS = 100;
    private static final byte DEFAULT_GLOBAL_SATURATION = (byte)0x40;
    private static final int MAX_GLOBAL_SATURATION = 208;
    /**
     * HEIGHT_IMAGE_TUNING is the row count that YPOS_ON_CMOS flips positions against.
     */
    private static final int HEIGHT_IMAGE_TUNING = 1000;
    private static final int WIDTH_IMAGE_TUNING = 1400;
    private static final int SRC_WIDTH = 1400;
    private static final int SRC_HEIGHT = 1000;
    private static final int DEFAULT_CONTRAST = 0;
    private static final int DEFAULT_BRIGHTNESS = 50;
    public static final int FAP20_IMAGE_WIDTH = 300;
    public static final int FAP20_IMAGE_HEIGHT = 400;
    private static final int DEFAULT_GAIN = 64;
    private static final int IMAGE_Y_ON_CMOS_DEFAULT = 200;
    private static final int IMAGE_X_ON_CMOS_DEFAULT = 100;
    private static final int GC2145_IMAGE_WIDTH = 500;
    private static final int GC2145_IMAGE_HEIGHT = 700;
    private static final int GC2145_FRAME_WIDTH = 1400;
    private static final int GC2145_FRAME_HEIGHT = 1000;
    private static final int GC2145_START_X = 0;
    private static final int GC2145_START_Y = 0;
    private static final int MAX_EXPOSURE_TIME = 1200;
    private static final int MAX_EXPOSURE_TIME_GC2145 = 3100;
    private static final int MAX_EXPOSURE_TIME_UAIR_GC2145 = 1100;
    private static final int MAX_EXPOSURE_TIME_U20AP_GC2145 = 1760;
    /**
     * EEPROM addresses: vxdWriteFWData adds its offset to MAP_ADDR_FIRMWARE_DATA, and the serial
     * number occupies MAP_LEN_SERIALNUMBER bytes from MAP_ADDR_SERIALNUMBER.
     */
    private static final int MAP_ADDR_FIRMWARE_DATA = 9502;
    private static final int MAP_ADDR_SERIALNUMBER = 9472;
    private static final int MAP_ADDR_USER_SPACE = 9472;
    private static final int MAP_LEN_SERIALNUMBER = 30;

    static {
        // Runs once when the class loads, so every native method below is bound before any
        // instance exists.
        System.loadLibrary("jnisgfdu10a");
    }

    public Fdu10aISensor(Context context) {
        setApplicationContext(context);
        Fdu10aISensorConstructor();
    }
    /**
     * Order matters: Open creates the native instance, initMembers allocates the tables and
     * buffers, and setImageInfo needs m_imageInfo from initMembers. Model 19 and CMOS type 6 are
     * assigned after initMembers because it sets the CMOS type to 0, and both values later feed
     * SetBrightnessTable and the fake detector.
     */
    public void Fdu10aISensorConstructor() {
        this.jniLoadStatus = Open();
        initMembers();
        m_nDeviceModel= 19;
        m_nCmosType = 6;
        FP_IMAGE_INFO pImageInfo = new FP_IMAGE_INFO();
        pImageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        pImageInfo.dwContrast = DEFAULT_CONTRAST;
        pImageInfo.dwGain = DEFAULT_GAIN;
        pImageInfo.dwDPI = 500;
        pImageInfo.frameBuffer = null;
        pImageInfo.imageBuffer = null;
        pImageInfo.dwFrameWidth = GC2145_FRAME_WIDTH;
        pImageInfo.dwFrameHeight = GC2145_FRAME_HEIGHT;
        pImageInfo.dwImageWidth = GC2145_IMAGE_WIDTH;
        pImageInfo.dwImageHeight = GC2145_IMAGE_HEIGHT;


        // Allocates a 500 * 700 = 350000-byte image buffer and mask, plus a 1400 * 1000 =
        // 1400000-byte frame buffer, from the geometry set above.
        setImageInfo(pImageInfo);

        m_UseSensor_LED=true;

        m_bNexIdEnabled=false;
        m_nLiveFingerLogEnable=false;
        m_bIsAcquisitionMode = false;
    }
    public long Open(){return jniIsensor_Create();}


    @Override
    public long close() { closeDevice(); clearImageInfo(); releaseMembers(); return jniIsensor_Terminate();}
    @Override
    protected void finalize() throws Throwable { super.finalize(); }
    /**
     * Sets the defaults the rest of the class relies on: instance -1 for vxdOpen, a fake detection
     * level of 1, smart capture and gain control enabled, gain limits 64..208, and smart capture
     * deferred to CreateSmartCaptureObj.
     */
    private void initMembers() {
        m_deviceIdInfo = new DEVICE_ID_INFO();
        m_deviceIdInfo.nInstance = -1;
        m_imageInfo = new FP_IMAGE_INFO();
        m_deviceInfo2 = new DeviceInfoParam();
        m_byBackLedValues = new byte[4];
        for (int i = 0; i < 4; i++) {
            m_byBackLedValues[i] = 0;
        }
        m_dwBrightnesses = new int[MAX_BRIGHTNESS+1];
        for (int i = 0; i < MAX_BRIGHTNESS+1; i++) {
            m_dwBrightnesses[i] = 0;
        }
        m_dwBrightnessesEx = new int[MAX_BRIGHTNESS+1];
        for (int i = 0; i < MAX_BRIGHTNESS+1; i++) {
            m_dwBrightnessesEx[i] = 0;
        }
        m_byGains = new byte[MAX_GAIN_TABLE];
        m_bModifyImage = true;
        m_fullframeBuffer = new byte[WIDTH_IMAGE_TUNING * HEIGHT_IMAGE_TUNING + 1];

        m_nDeviceModel = 19;
        m_nCmosType = 0;
        m_pFakeDetector = new FakeDetectFdu10a();
        m_pSmartCapture = null;
        m_nFakeDetectionLevel = 1;
        m_bTurnOnIRLed = false;
        m_bUseSmartCapture = true;
        m_ErrorCode = 0;
        m_pFwData = null;
        m_bGainControl = true;
        m_nMinGain = MIN_GAIN;
        m_nMaxGain = MAX_GAIN;
        m_pSc3Details = null;
        m_curBrightness = 0;
        m_prevBrightness = 0;


        m_bUseImageCrop = true;

    }
    /**
     * Closes the smart-capture and fake-detector objects before dropping their references, so any
     * native resources they hold are released first.
     */
    private void releaseMembers() {
        m_deviceIdInfo = null;
        m_imageInfo = null;
        m_deviceInfo2 = null;
        m_byBackLedValues = null;
        m_dwBrightnesses = null;
        m_byGains = null;
        if (m_pSmartCapture != null) m_pSmartCapture.close();
        m_pSmartCapture = null;
        if (m_pFakeDetector != null) m_pFakeDetector.close();
        m_pFakeDetector = null;

        System.gc();
    }
    /**
     * Returns 3 for a null argument. Otherwise it copies the scalar fields and then recomputes
     * both sizes from width times height, so any sizes the caller passes are overwritten.
     */
    private long setImageInfo(final FP_IMAGE_INFO pImageInfo) {
        long nResult = 0;

        if (pImageInfo == null) {
            nResult = 3;
            return nResult;
        }

        m_imageInfo.nYFix = pImageInfo.nYFix;
        m_imageInfo.dwDPI = pImageInfo.dwDPI;
        m_imageInfo.dwContrast = pImageInfo.dwContrast;
        m_imageInfo.dwBrightness = pImageInfo.dwBrightness;
        m_imageInfo.dwExposure = pImageInfo.dwExposure;
        m_imageInfo.dwGain = pImageInfo.dwGain;
        m_imageInfo.dwFrameX = pImageInfo.dwFrameX;
        m_imageInfo.dwFrameY = pImageInfo.dwFrameY;
        m_imageInfo.dwFrameSize = pImageInfo.dwFrameSize;
        m_imageInfo.dwFrameWidth = pImageInfo.dwFrameWidth;
        m_imageInfo.dwFrameHeight = pImageInfo.dwFrameHeight;
        m_imageInfo.dwImageSize = pImageInfo.dwImageSize;
        m_imageInfo.dwImageWidth = pImageInfo.dwImageWidth;
        m_imageInfo.dwImageHeight = pImageInfo.dwImageHeight;
        m_imageInfo.nBackgroundImageMean = pImageInfo.nBackgroundImageMean;
        m_imageInfo.nExposureSaturated = pImageInfo.nExposureSaturated;

        // Example: 500 x 700 gives dwImageSize 350000, and 1400 x 1000 below gives dwFrameSize
        // 1400000.
        m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
        m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];
        for (int i = 0; i < m_imageInfo.dwImageSize; i++) m_imageInfo.imageBuffer[i] = 0;
        m_imageInfo.imageMask = new byte[m_imageInfo.dwImageSize];
        for (int i = 0; i < m_imageInfo.dwImageSize; i++) m_imageInfo.imageMask[i] = 0;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
        m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];
        for (int i = 0; i < m_imageInfo.dwFrameSize; i++) m_imageInfo.frameBuffer[i] = 0;

        return nResult;
    }
    /**
     * Drops the image and frame buffers but keeps m_imageInfo itself, so geometry fields stay
     * readable after close.
     */
    private void clearImageInfo() {
        if (m_imageInfo != null) {
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }

        System.gc();
    }
    /**
     * Each step after the gamma table runs only if everything before it returned 0, so the first
     * failure code is returned and later steps are skipped. getDeviceInfo must come before
     * ReadFirmwareData because the firmware data is built from the serial number it reads.
     * jniInitDevice receives the constructor geometry, and only afterwards does SetFrameWindow
     * replace the frame window with firmware values.
     */
    private long initDevice() {
        long nResult = 0;

        InitSensorReg();
        nResult = InitGammaTable();
        if (nResult == 0) {
            getDeviceInfo(m_deviceInfo2);
        }
        if (nResult == 0) {
            nResult = ReadFirmwareData();
            if (nResult == 0)
                nResult = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(), m_imageInfo.nYFix, m_imageInfo.dwDPI, m_imageInfo.dwContrast, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, m_imageInfo.dwGain, m_imageInfo.dwFrameX, m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.dwImageSize, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_imageInfo.nBackgroundImageMean, m_imageInfo.nExposureSaturated);
            if (nResult == 0) {
                // The firmware window replaces the frame size, but the frame buffer is not
                // reallocated here, so the window must not exceed the 1400 x 1000 buffer allocated
                // earlier.
                SetFrameWindow(m_pFwData.GetFwData());
                SetFeatures(m_pFwData.GetFwData());
            }
        }
        if (nResult == 0) {
            // Must follow ReadFirmwareData, because it reads the firmware gain and exposure values
            // through m_pFwData.
            nResult = CreateSmartCaptureObj();
        }
        if (nResult == 0) {
            nResult = InitDeviceEx();
        }


        if (nResult == 0) {
            RetrieveConfig();
        }

        if (nResult == 0) {
            initBrightness();
        }

        return nResult;
    }
    /**
     * A stored brightness below 50 takes its integration time from index 50; for example
     * brightness 30 uses m_dwBrightnesses[50], while 70 uses m_dwBrightnesses[70]. The brightness
     * must be at most 100. setBrightnessEx is called with bUpdate false so dwBrightness is left as
     * is, and the final vxdSetExposure writes the chosen time directly to the sensor registers.
     */
    private long initBrightness() {
        int dwDefGain = m_imageInfo.dwGain;
        int dwDefBrightness = m_imageInfo.dwBrightness;
        long dwIntgTime = (dwDefBrightness < DEFAULT_BRIGHTNESS) ? m_dwBrightnesses[DEFAULT_BRIGHTNESS] : m_dwBrightnesses[dwDefBrightness];
        setBrightnessEx(dwDefBrightness, false);
        setGainValueEx(dwDefGain);
        vxdSetExposure(dwIntgTime, true);
        vxdSetGainValue(dwDefGain, true);
        return 0;
    }
    /**
     * Returns 2 when Read reports failure; the file-found flag it fills is not examined.
     */
    private long ReadFirmwareData() {
        long nResult = 0;

        m_pFwData = new Fdu10aFwData(this, m_deviceInfo2.deviceSN, getApplicationContext());

        boolean[] pbFwFileFound = new boolean[1];
        if (!m_pFwData.Read(pbFwFileFound))
            nResult = 2;

        return nResult;
    }
    /**
     * A firmware gain of at least 64 becomes both the current gain and the lower gain limit; a
     * lower value leaves the defaults of 64 in place. SetBrightnessTable must run before
     * SetGainTable, because the gain table is derived from m_dwBrightnesses.
     */
    private long CreateSmartCaptureObj() {
        long nResult = 0;

        if (m_pFwData.GetFwData().gain_value >= DEFAULT_GAIN) {
            m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;
            m_nMinGain = (byte)(m_pFwData.GetFwData().gain_value);
        }

        nResult = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
        SetGainTable();

        if (nResult == 0)
            nResult = m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo2.deviceSN, false);

        if (nResult == 0) {
            // Created only once; a later initDevice keeps the existing object, which holds the
            // same fake detector.
            if (m_pSmartCapture == null)
                m_pSmartCapture = new SmartCapture4Fdu10a(m_pFakeDetector, m_pSc3Details, getApplicationContext());
        }

        return nResult;
    }
    /**
     * Copies the firmware window into the frame geometry and recomputes the frame size; for
     * example a 1400 x 1000 window gives 1400000.
     */
    private void SetFrameWindow(final Fdu10aFwData.FW_DATA pFwData) {
        m_imageInfo.dwFrameX = pFwData.window.x;
        m_imageInfo.dwFrameY = pFwData.window.y;
        m_imageInfo.dwFrameWidth = pFwData.window.width;
        m_imageInfo.dwFrameHeight = pFwData.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    }

    @Override
    public long getDeviceInfo(DeviceInfoParam pInfo) {
        if (pInfo != null) {
            pInfo.comPort = 957;
            pInfo.comSpeed = 0;
            pInfo.imageWidth = m_imageInfo.dwImageWidth;
            pInfo.imageHeight = m_imageInfo.dwImageHeight;
            pInfo.contrast = m_imageInfo.dwContrast;
            pInfo.brightness = m_imageInfo.dwBrightness;
            pInfo.gain = m_imageInfo.dwGain;
            pInfo.imageDPI = (int) m_imageInfo.dwDPI;
            USBDeviceDescriptor descriptor = new USBDeviceDescriptor();
            if (getDeviceDescriptor(descriptor) == 0) {
                pInfo.FWVersion = descriptor.bcdDevice;
            }
            vxdReadSerialNum(pInfo.deviceSN);
            pInfo.deviceID = 0;
        }
        m_ErrorCode = 0;
        return 0;
    }

    /**
     * Reads two frames with auto power on and the LED off; the second read overwrites the first,
     * so detection only sees the second. When a finger is found it turns the LED on and, in
     * acquisition mode, reads one more full frame into m_fullframeBuffer. It always returns 0, so
     * getStatusOfTouchChip always reports success.
     */
    private long CheckLiveFinger(boolean[] pbFingerOn) {
        boolean[] pbDetected = new boolean[1];
        byte[] pImage = new byte[m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight];

        vxdSetLedOn(false);
        vxdSetAutoOnPower(true);
        // pImage is sized for the processed image, matching the bModify true path in ReadImage.
        ReadImage(pImage, false, true);
        ReadImage(pImage, false, true);
        vxdSetAutoOnPower(false);

        IprocUtilDetectFingerWithImage(m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pImage, pbDetected, 0);
        if (pbFingerOn != null)
            pbFingerOn[0] = pbDetected[0];

        if (pbDetected[0]) {
            setLedOnEx(true);
            if (vxdGetAcquisitionMode())
                vxdReadData(m_fullframeBuffer, SRC_WIDTH * SRC_HEIGHT, false);
        }
        return 0;
    }

    /**
     * Passes no image buffer and mode 1, leaving detection entirely to the native routine; the
     * result goes to pbFingerOn only when it is not null.
     */
    private long CheckLiveFingerEx(boolean[] pbFingerOn) {
        SGLog.d(TAG, "Enter CheckLiveFingerEx()");
        boolean[] pbDetected = new boolean[1];
        SGLog.d(TAG, "CheckLiveFingerEx() dwImageWidth=" + m_imageInfo.dwImageWidth + " dwImageHeight=" + m_imageInfo.dwImageHeight);
        IprocUtilDetectFingerWithImage(m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, null, pbDetected, 1);
        if (pbFingerOn != null)
            pbFingerOn[0] = pbDetected[0];
        return 0;
    }

    /**
     * vxdIsUAIRWBFConnected returns true, so the full-frame branch is taken and dwSize is not used
     * there. Each frame-window row i starts at i * 1400 in the full frame and is packed at i *
     * frameWidth; for example, with a 500-wide window, row 2 copies bytes 2800..3299 to offsets
     * 1000..1499. The Bayer-to-gray conversion runs in place, only after a successful read.
     */
    private long ReadImageData(byte[] pImage, long dwSize, boolean bQuickCapture) {
        long nResult = 0;

        if (vxdIsUAIRWBFConnected()) {
            // Reading one extra frame after a brightness change
            if (m_curBrightness != m_prevBrightness) {
                nResult = vxdReadData(m_fullframeBuffer, SRC_WIDTH * SRC_HEIGHT, bQuickCapture);
                // Updating the previous brightness here means only the first read after a
                // brightness change is doubled.
                m_prevBrightness = m_curBrightness;
            }

            nResult = vxdReadData(m_fullframeBuffer, SRC_WIDTH * SRC_HEIGHT, bQuickCapture);

            for (int i=0; i<m_imageInfo.dwFrameHeight; i++) {
                if (m_imageInfo.dwFrameWidth >= 0)
                    System.arraycopy(m_fullframeBuffer, i*SRC_WIDTH + GC2145_START_X, pImage, i*m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameWidth);
            }
        } else {
            nResult = vxdReadData(pImage, dwSize, bQuickCapture);
        }

        if (nResult == 0) {
            if (vxdIsUAIRWBFConnected())
                Bayer2GrayConvertGreenEx(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, pImage);
            else
                Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, pImage);
        }
        return nResult;
    }

    @Override
    protected long setLedOnEx(boolean bOn){
        return vxdSetLedOn(bOn); }
    /**
     * Levels above 9 are clamped to 9, and because vxdIsUAIRWBFConnected returns true, any level
     * above 1 is then lowered to 1; for example 5 becomes 1. It always returns 0.
     */
    public long SetFakeDetectionLevel(int nLevel) {
        long nResult = 0;

        if (nLevel > 9)
            nLevel = 9;

        int n = nLevel;
        if (vxdIsUAIRWBFConnected()) {
            if (nLevel > 1)
                n = 1;
        }
        m_nFakeDetectionLevel = n;

        return nResult;
    }
    /**
     * pValues must hold at least 4 bytes; only the first 4 of the 5-byte buffer are copied, and
     * only when the call returns 0.
     */
    private long GetBackLedValueEEPROM(byte[] pValues) {
        long nResult = 0;
        byte[] pi2cdata = new byte[5];

        nResult = vxdWriteLedData(pi2cdata, false);
        if (nResult == 0)
            System.arraycopy(pi2cdata, 0, pValues, 0, 4);
        return nResult;
    }

    @Override
    public long openDevice(long dwTimeout) {
        long nResult = vxdOpen(m_deviceIdInfo.nInstance);
        if (nResult == 0) {
            // Any product ID other than 9472 is closed again and refused with 61 before init runs.
            int nPID = getSGUsbInterface().getDevice().getProductId();
            if(nPID != 9472){
                vxdClose();
                nResult = 61;
                m_ErrorCode = nResult;
                return m_ErrorCode;
            }

            m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
            m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
            m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
            nResult = initDevice();
            if (nResult == 0) {
                vxdSetAutoOnPower(false);
            } else {
                closeDevice();
            }
        }
        m_ErrorCode = nResult;
        return m_ErrorCode;
    }
    @Override
    public long closeDevice() {
        long nResult = 0;

        if (getSGUsbInterface() == null) {
            nResult = 2;
            m_ErrorCode = nResult;
            return m_ErrorCode;
        }

        if (vxdIsUAIRWBFConnected()) {
            setLedOnEx(false);
        }

        nResult = vxdClose();

        m_ErrorCode = nResult;

        return m_ErrorCode;
    }
    @Override
    public long dumpFrame() {
        return vxdDumpFrame();
    }
    @Override
    public long getImage(byte[] pImageBuffer) {
        m_ErrorCode = getImage(pImageBuffer, m_bUseSmartCapture);

        return m_ErrorCode;
    }
    /**
     * The 50 lands in the height slot of getLiveImageEx, which ignores timeout and sizes, so this
     * performs a single getImage with the stored smart-capture flag.
     */
    public long getLiveImage(byte[] pImage, long dwTimeout, long dwWidth) {
        return getLiveImageEx(pImage, dwTimeout, dwWidth, 50);
    }
    /**
     * The quality threshold is clamped to 0..100, so for example 150 becomes 100. The width and
     * height arguments are replaced by the image size, or by the frame size when m_bModifyImage is
     * false. The loop runs at least once even with a zero timeout, and it ends with success or
     * with 54 after dwTimeout milliseconds. The LED is turned off at the end in every case.
     */
    public long getLiveImage(byte[] pImage, long dwTimeout, long dwWidth, long dwHeight, long nFarNFRequest, boolean bSilentMode) {
        DeviceInfoParam devInfo = new DeviceInfoParam();
        if (nFarNFRequest > 100) {
            nFarNFRequest = 100;
        }
        if (nFarNFRequest < 0) {
            nFarNFRequest = 0;
        }

        getDeviceInfo(devInfo);
        dwWidth = devInfo.imageWidth;
        dwHeight = devInfo.imageHeight;
        if (!m_bModifyImage) {
            dwWidth = m_imageInfo.dwFrameWidth;
            dwHeight = m_imageInfo.dwFrameHeight;
        }

        long nResult;
        boolean bTimeout;

        // Outside acquisition mode, the LED is lit only when fake detection is off (level 0).
        m_pSmartCapture.Start(m_nFakeDetectionLevel, false);
        if (!vxdGetAcquisitionMode()) {
            if (m_nFakeDetectionLevel == 0)
                setLedOn(true);
            else
                setLedOn(false);
        }
        long startTime = System.currentTimeMillis();

        do {
            nResult = m_pSmartCapture.GetImage(null, pImage, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, false, m_bModifyImage, bSilentMode);
            // Accept the image once its quality reaches the requested threshold
            if (nResult == 0 && (m_lstImageQuality = IprocUtilCheckImageQuality2((int) dwWidth, (int) dwHeight, pImage)) >= (int) nFarNFRequest) {
                nResult = 0;
                bTimeout = false;
                break;
            }
            bTimeout = System.currentTimeMillis() - startTime >= dwTimeout;
        } while (!bTimeout);

        m_pSmartCapture.End();
        if (bTimeout) {
            nResult = 54;
        }
        setLedOnEx(false);

        return nResult;
    }
    /**
     * Keeps the device streaming for the whole live capture and stops it afterwards. Note that
     * m_bUseSmartCapture is passed into the bSilentMode parameter.
     */
    public long getLiveImageEx2(byte[] pImage, long dwTimeout, long dwWidth, long dwHeight, long nLevel) {
        long nResult;

        vxdSetAcquisitionMode(true);
        nResult = getLiveImage(pImage, dwTimeout, dwWidth, dwHeight, nLevel, m_bUseSmartCapture);
        vxdSetAcquisitionMode(false);

        m_ErrorCode = nResult;

        return nResult;
    }
    @Override
    public long SetGetData(int nID, byte[] pValues) {
        if (pValues == null) {
            return 3;
        }

        m_ErrorCode = 3;
        return 3;
    }

    @Override
    public void writeData(byte bID, byte bData) {
        long nResult;

        switch (bID) {
            case 0:
                nResult = SetFakeDetectionLevel(bData);
                break;
            case 1:
            case 7:
            case 8:
                nResult = 0;
                break;
            case 2:
            case 3:
            case 4:
                nResult = 4;
                break;
            case 5:
            {
                m_bUseSmartCapture = bData != 0;
                nResult = 0;
                break;
            }
            case 6:
            {
                m_bTurnOnIRLed = bData != 0;
                nResult = 0;
                break;
            }
            case 20:
                nResult = 0;
                break;
            default:
                nResult = 3;
        }
        m_ErrorCode = nResult;
    }

    @Override
    public byte readData(byte bID) {
        byte bData = 0;
        switch (bID) {

            case 0:

                break;

            case 5:
                bData = m_bUseSmartCapture ? (byte)1 : 0;
                break;

            case 6:
                bData = m_bTurnOnIRLed ? (byte)1 : 0;
                break;

            case 1:
                bData = m_bModifyImage ? (byte)1 : 0;
                break;

            default:
                bData = (byte)0xFF;
        }

        return bData;
    }

    @Override
    public long resetDevice(long dwTimeout) {
        long nResult;

        nResult = vxdReset();

        return nResult;
    }
    @Override
    public long setLedOn(boolean bOn)
    {  m_ErrorCode = setLedOnEx(bOn);
        return m_ErrorCode; }
    public long setExposure(long dwExposure, long dwBacklightCurrent) {
        m_ErrorCode = setExposureEx(dwExposure, dwBacklightCurrent);
        return m_ErrorCode;
    }
    private long setGainValue(int nGain) {
        m_ErrorCode = setGainValueEx(nGain);
        return m_ErrorCode;
    }
    @Override
    public long getLiveImageEx(byte[] pImage, long dwTimeout, long dwWidth, long dwHeight)
    {  return getImageEx(pImage, dwTimeout, dwWidth, dwHeight, m_bUseSmartCapture); }

    private long getImageEx(byte[] pImage, long dwTimeout, long dwWidth, long dwHeight, boolean bUseSmartCapture)
    {
        return getImage(pImage, bUseSmartCapture);
    }
    /**
     * With the defaults, XPOS_ON_CMOS gives 0 + 100 = 100 and YPOS_ON_CMOS gives 1000 - (0 + 1000)
     * + 200 = 200. The reset result is ignored and the method always returns 0.
     */
    private long InitSensorReg()
    {
        long nResult = 0;

        vxdReset();
        SetFrameWindowPos(XPOS_ON_CMOS(0, GC2145_FRAME_WIDTH, IMAGE_X_ON_CMOS_DEFAULT), YPOS_ON_CMOS(0, GC2145_FRAME_HEIGHT, IMAGE_Y_ON_CMOS_DEFAULT), GC2145_FRAME_WIDTH, GC2145_FRAME_HEIGHT);

        return nResult;
    }
    /**
     * Register write failures are not checked, so this always returns 0 and initDevice continues.
     */
    private long InitGammaTable()
    {
        long nResult = 0;

        int nCount = GC2145_REG_GAMMA_TABLE.length;
        for (int i = 0; i < nCount; i++) {
            byte[] pInfo = GC2145_REG_GAMMA_TABLE[i];
            vxdSetSensorRegister(pInfo[0], pInfo[1]);
        }

        return nResult;
    }
    /**
     * Moves the sensor window to the firmware position that SetFrameWindow stored; the long
     * coordinates are narrowed to int.
     */
    private long InitDeviceEx()
    {
        long nResult = 0;

        SetFrameWindowPos((int) m_imageInfo.dwFrameX, (int) m_imageInfo.dwFrameY, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);

        return nResult;
    }


    private long doModify(byte[] src, byte[] dst) {
        return jniDoModify(src, dst);
    }
    /**
     * bDump is passed down as the quick-capture flag. The frame is mirrored in frameBuffer first.
     * With bModify set, the native transform writes into pImage, which is then rotated and masked,
     * and the finger bounds are saved in m_imageInfo. Without it, pImage receives dwFrameSize raw
     * bytes and must be at least that large.
     */
    private long ReadImage(byte[] pImage, boolean bDump, boolean bModify) {
        SGLog.d(TAG,"ReadImage() bDump="+bDump+"bModify="+bModify);
        long nResult;

        nResult = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bDump);

        if (nResult == 0) {
            IprocUtilSwitchLeftRight(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
            if(pImage != null) {
                if (bModify) {
                    doModify(m_imageInfo.frameBuffer, pImage);
                    // The source is described as dwImageHeight wide and dwImageWidth high, so a
                    // 700 x 500 transform output rotates into the 500 x 700 image, in place.
                    IprocUtilRotateLeft90(pImage, m_imageInfo.dwImageHeight, m_imageInfo.dwImageWidth, pImage);
                    IprocUtilGetFingerObject(m_imageInfo.dwBrightness, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pImage, m_imageInfo.imageMask);
                    SGLog.d(TAG, "ReadImage() bDump=" + bDump + "bModify=" + bModify);
                    int[] pnMaskStartX = new int[1];
                    int[] pnMaskStartY = new int[1];
                    int[] pnMaskEndX = new int[1];
                    int[] pnMaskEndY = new int[1];

                    IprocUtilGetFingerArea(m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pImage, m_imageInfo.imageMask, pnMaskStartX, pnMaskStartY, pnMaskEndX, pnMaskEndY, m_bUseImageCrop);

                    m_imageInfo.dwMaskStartX = pnMaskStartX[0];
                    m_imageInfo.dwMaskStartY = pnMaskStartY[0];
                    m_imageInfo.dwMaskEndX = pnMaskEndX[0];
                    m_imageInfo.dwMaskEndY = pnMaskEndY[0];
                } else {
                    if (m_imageInfo.dwFrameSize >= 0)
                        System.arraycopy(m_imageInfo.frameBuffer, 0, pImage, 0, m_imageInfo.dwFrameSize);
                }
            }

        }

        return nResult;
    }
    /**
     * Start must come before GetImage and End after it. Outside acquisition mode, the LED is lit
     * only for fake detection level 0 and is switched off again after capture.
     */
    public long getImage(byte[] pImageBuffer, boolean bUseSmartCapture)
    {
        long nResult;

        m_pSmartCapture.Start(m_nFakeDetectionLevel, false);
        if (!vxdGetAcquisitionMode()) {
            if (m_nFakeDetectionLevel == 0)
                setLedOn(true);
            else
                setLedOn(false);
        }
        nResult = m_pSmartCapture.GetImage(m_nlfdEngine, pImageBuffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true, m_bModifyImage, bUseSmartCapture);
        m_pSmartCapture.End();
        if (nResult == 0)
            m_lstImageQuality = IprocUtilCheckImageQuality2(m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pImageBuffer);

        else
            m_lstImageQuality = 0;
        if (!vxdGetAcquisitionMode()) {
            setLedOnEx(false);
        }

        return nResult;
    }
    public void SetFrameWindowPos(int x, int y, int width, int height) {
        SetWindowRegister(x, y, width, height);
        vxdDumpFrame();
        return;
    }
    /**
     * Each coordinate is split into a high byte and a low byte; for example y = 200 writes 0 to
     * 0x09 and 200 to 0x0A. Register 0xFE is written first, and width and height are only logged,
     * not written.
     */
    void SetWindowRegister(int xPos, int yPos, int width, int height) {
        SGLog.d(TAG, "SetWindowRegister() x=" + xPos + ",y=" + yPos + ",width=" + width + ",height=" + height);
        if (vxdIsUAIRWBFConnected()) {
            vxdSetSensorRegister(0xFE, 0x00);
            vxdSetSensorRegister(0x09, (byte) (yPos >> 8));
            vxdSetSensorRegister(0x0A, (byte) (yPos & 0xFF));

            vxdSetSensorRegister(0x0B, (byte) (xPos >> 8));
            vxdSetSensorRegister(0x0C, (byte) (xPos & 0xFF));
        }
    }
    /**
     * The gain is stored in m_imageInfo only when the device call returns 0.
     */
    private long setGainValueEx(int nGain) {
        long nResult;

        nResult = vxdSetGainValue(nGain);
        if (nResult == 0)
            m_imageInfo.dwGain = nGain;

        return nResult;
    }
    private long SetGlobalSaturation(byte byValue) {
        return vxdSetGlobalSaturation(byValue);
    }

    @Override
    public long getStatusOfTouchChip(boolean[] pbFingerOn)
    {
        return CheckLiveFinger(pbFingerOn) != 0 ? 2 : 0;
    }

    @Override
    public long getStatusOfTouchChipEx(boolean[] pbFingerOn)
    {
        return CheckLiveFingerEx(pbFingerOn) != 0 ? 2 : 0;
    }

    @Override
    public long setExposureEx(long dwExposure, long dwBacklightCurrent)
    {
        long nResult;

        long dwExposureTime = dwExposure;
        if (m_bGainControl) {

            // Starts at 50 so GetExposureTimeGainBase has an index to report even on its early
            // return.
            int[] pnBrightness = new int[]{MAX_BRIGHTNESS/2};
            long nExposure = GetExposureTimeGainBase(pnBrightness);

            if (!vxdIsUAIRWBFConnected()) {
                if (dwExposureTime > nExposure)
                    dwExposureTime = nExposure;

                AdjustGlobalSaturation(m_curBrightness, pnBrightness);
            }
        }

        if (m_curBrightness <= MAX_DARK_BRIGHTNESS)
        {
            if (vxdIsUAIRWBFConnected())
                dwExposureTime = m_dwBrightnesses[m_curBrightness];
            else
                dwExposureTime = m_dwBrightnessesEx[m_curBrightness];
            SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
            if (dwExposureTime > 8191)
                dwExposureTime = 8191;
        }
        else
        {
            if (vxdIsUAIRWBFConnected()) {
                if (dwExposureTime > MAX_EXPOSURE_TIME_UAIR_GC2145) {
                    dwExposureTime = MAX_EXPOSURE_TIME_UAIR_GC2145;
                }
            } else {
                if (dwExposureTime > MAX_EXPOSURE_TIME) {
                    dwExposureTime = MAX_EXPOSURE_TIME;
                }
            }
        }

        nResult = setIntegrationTime(dwExposureTime);
        if (nResult == 0) {
            m_imageInfo.dwExposure = dwExposure;
            nResult = jniSetExposure(dwExposure, dwBacklightCurrent);
        }

        return nResult;
    }
    private long setIntegrationTime(long dwExposureTime) {
        return setIntegrationTimeEx(dwExposureTime);
    }
    private long setIntegrationTimeEx(long dwExposureTime) {
        return vxdSetExposure(dwExposureTime);
    }
    /**
     * In the branch taken, the last entry is 64 and the table is filled downward. Each entry above
     * index 10 adds 2 to the next entry when its brightness time is at least 1760, and otherwise
     * copies it; for example, times of 1760 or more at 78 and 77 give gains of 66 and 68. Indexes
     * 0..10 copy entry 11, which is already filled because the loop descends. The linear branch
     * spreads 64..208 over 80 steps of 1.8, so entry 0 is 65.
     */
    private void SetGainTable()
    {
        int i, j;
        float fGap = ((float)m_nMaxGain - m_nMinGain) / MAX_GAIN_TABLE;
        if (vxdIsUAIRWBFConnected())
        {
            m_byGains[MAX_GAIN_TABLE - 1] = DEFAULT_GAIN;
            for (i = MAX_GAIN_TABLE - 2; i >= 0; i--) {
                if (i <= MAX_DARK_BRIGHTNESS) {
                    m_byGains[i] = m_byGains[MAX_DARK_BRIGHTNESS+1];
                } else if (vxdIsUAIRWBFConnected()) {
                    if (m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_U20AP_GC2145) {
                        m_byGains[i] = (byte) (m_byGains[i + 1] + 2);
                    } else {
                        m_byGains[i] = m_byGains[i + 1];
                    }
                } else if (m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_GC2145) {
                    m_byGains[i] = (byte) (m_byGains[i + 1] + 2);
                } else {
                    m_byGains[i] = m_byGains[i + 1];
                }
            }
        }
        else{
            for (i=0, j=1; i<MAX_GAIN_TABLE; i++, j++)
                m_byGains[i] = (byte)(m_nMinGain + (fGap * j));
        }
    }
    /**
     * Writes the native default exposure first, then asks the native range routine to fill 101
     * integration times, using a maximum of 60 and the firmware exposure as the reference. It
     * returns 3 if that routine fails, and it must run after ReadFirmwareData.
     */
    private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
        int[] pnIntegrationTimes = new int[MAX_BRIGHTNESS+1];
        long nIntegrationTime = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
        long nResult = setIntegrationTimeEx(nIntegrationTime);

        long nMaxIntegrationTime = 0;
        if (nResult == 0) {
            nMaxIntegrationTime = 60;
        }

        if (nResult == 0) {
            if (jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType, (int)nMaxIntegrationTime, m_pFwData.GetFwData().exposure_time, pnIntegrationTimes)) {
                int i;
                for (i = 0; i <= MAX_BRIGHTNESS; i++) {
                    m_dwBrightnesses[i] = pnIntegrationTimes[i];
                    m_dwBrightnessesEx[i] = pnIntegrationTimes[i] * 2;
                }
            } else {
                nResult = 3;
            }
        }

        return nResult;
    }

    /**
     * Returns 3 for a null array and otherwise 0, whatever the detection found.
     */
    public long GetStatusOfTouchChip(boolean[] pbFingerOn) {
        long nResult = 0;

        if (pbFingerOn == null) return 3;

        CheckLiveFinger(pbFingerOn);

        return nResult;
    }
    public long GetStatusOfTouchChipEx(boolean[] pbFingerOn) {
        long nResult = 0;

        if (pbFingerOn == null) return 3;

        CheckLiveFingerEx(pbFingerOn);


        return nResult;
    }
    /**
     * Because vxdIsUAIRWBFConnected returns true, this returns m_dwBrightnesses[50] with index 50.
     * The loop below picks the first index whose time is at most 1200, or reports -1 with the
     * index-50 time when none qualifies.
     */
    private long GetExposureTimeGainBase(int[] pnBrightness) {
        long nExposure = m_dwBrightnesses[MAX_BRIGHTNESS/2];
        int i;

        if (vxdIsUAIRWBFConnected())
        {
            pnBrightness[0] = MAX_BRIGHTNESS/2;
            return nExposure;
        }

        int nMaxExposureTime = MAX_EXPOSURE_TIME;

        for (i = 0; i <= MAX_BRIGHTNESS; i++)
        {
            if (nMaxExposureTime >= m_dwBrightnesses[i])
            {
                nExposure = m_dwBrightnesses[i];
                break;
            }
        }
        if (i > MAX_BRIGHTNESS) i = -1;

        pnBrightness[0] = i;

        return nExposure;
    }

    /**
     * The parameter hides the field of the same name. A brightness at or above the threshold gets
     * saturation 64. Below it, saturation rises linearly to 208 at brightness 0; for example,
     * threshold 50 and brightness 25 give 64 + 25 * 144 / 50 = 136.
     */
    void AdjustGlobalSaturation(int m_curBrightness, int[] pnBrightness) {
        int nGlobalSatValue;
        int i = pnBrightness[0];

        if (m_curBrightness >= i)
        {
            SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
        }
        else
        {
            nGlobalSatValue = DEFAULT_GLOBAL_SATURATION + (i-m_curBrightness) * (MAX_GLOBAL_SATURATION-DEFAULT_GLOBAL_SATURATION)/i;
            SetGlobalSaturation((byte)nGlobalSatValue);
        }
    }

    @Override
    public long getStatusOfIRLed(boolean[] bOn) {
        long nResult = 0;

        if (bOn == null)
            nResult = 3;

        if (nResult == 0) {
            bOn[0] = m_bTurnOnIRLed;
        }

        return nResult;
    }
    @Override
    public long setBrightnessEx(int nBrightness, boolean bUpdate) {
        long nResult;

        long dwIntegrationTime;

        // Get exposure time according to brightness index.
        dwIntegrationTime = getIntegrationTime(nBrightness);
        m_curBrightness = nBrightness;

        // Setting exposure time according to calculated exposure time.
        nResult = setExposureEx(dwIntegrationTime, -1);
        if (m_bGainControl) {
            if (vxdIsUAIRWBFConnected()) {
                if (m_curBrightness >= MAX_GAIN_TABLE)
                    setGainValue(DEFAULT_GAIN);
                else
                    setGainValue(m_byGains[m_curBrightness]);
            }
        }

        if (nResult == 0) {
            dumpFrame();
        }

        if (bUpdate) {
            m_imageInfo.dwBrightness = nBrightness;
        }

        return nResult;
    }
    private long getIntegrationTime(int nBrightness) {
        return m_dwBrightnesses[nBrightness];
    }

    @Override
    public long captureImage(byte[] pImage, boolean bAutoGain, boolean checkPlaten, int[] pnWidth, int[] pnHeight, boolean[] pbIsFinger) {
        if (pImage == null)
            return 3;

        if (ReadImage(m_imageInfo.frameBuffer, checkPlaten, bAutoGain) != 0)
            return 52;

        int nWidth, nHeight;
        if (bAutoGain) {


            nWidth = m_imageInfo.dwImageWidth;
            nHeight = m_imageInfo.dwImageHeight;

            int wxh = nWidth * nHeight;
            if (wxh >= 0)
                System.arraycopy(m_imageInfo.frameBuffer, 0, pImage, 0, wxh);

            IprocUtilGetFingerObject(m_imageInfo.dwBrightness, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pImage, m_imageInfo.imageMask);

            int[] pnMaskStartX = new int[1];
            int[] pnMaskStartY = new int[1];
            int[] pnMaskEndX = new int[1];
            int[] pnMaskEndY = new int[1];

            IprocUtilGetFingerArea(m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pImage, m_imageInfo.imageMask, pnMaskStartX, pnMaskStartY, pnMaskEndX, pnMaskEndY, m_bUseImageCrop);

            m_imageInfo.dwMaskStartX = pnMaskStartX[0];
            m_imageInfo.dwMaskStartY = pnMaskStartY[0];
            m_imageInfo.dwMaskEndX = pnMaskEndX[0];
            m_imageInfo.dwMaskEndY = pnMaskEndY[0];


        } else {
            nWidth = m_imageInfo.dwFrameWidth;
            nHeight = m_imageInfo.dwFrameHeight;
            int len = m_imageInfo.dwFrameSize;

            if (pImage.length < m_imageInfo.dwFrameSize) {
                len = pImage.length;
            }

            if (len >= 0)
                System.arraycopy(m_imageInfo.frameBuffer, 0, pImage, 0, len);

        }


        if (pnWidth != null)
            pnWidth[0] = nWidth;
        if (pnHeight != null)
            pnHeight[0] = nHeight;


        if (pbIsFinger != null)
            pbIsFinger[0] = bAutoGain;

        return 0;
    }
    @Override
    public long captureImage(byte[] pImage, boolean bAutoGain, int[] pnWidth, int[] pnHeight, boolean[] pbIsFinger)
    {
        return captureImage(pImage, bAutoGain, false, pnWidth, pnHeight, pbIsFinger);
    }

    /**
     * Writes one byte to the register. On failure it stores and returns 51; on success it clears
     * m_ErrorCode to 0.
     */
    private long vxdSetSensorRegister(int nRegister, int nValue) {
        byte[] pData = new byte[]{(byte) nValue};
        if (!m_au3826.SetSensorRegister((short) nRegister, (short) 1, pData)) {
            m_ErrorCode = 51;
            return 51;
        }
        m_ErrorCode = 0;
        return 0;
    }

    private long vxdWriteIntgTime(byte[] pData, int nSize, boolean bIsRead) {
        m_ErrorCode = 0;
        return 0;
    }

    /**
     * Both branches issue the same ReadFrame call, so acquisition mode does not change the read;
     * nSize and bDump are not used here.
     */
    private long vxdReadData(byte[] pImage, long nSize, boolean bDump) {
        if (pImage == null) {
            return 3;
        }
        if (!m_bIsAcquisitionMode) {
            if (!m_au3826.ReadFrame(pImage)) {
                return 53;
            }
        } else if (!m_au3826.ReadFrame(pImage)) {
            return 53;
        }
        return 0;
    }

    private long vxdSetExposure(long dwExposure) {
        return vxdSetExposure(dwExposure, true);
    }

    /**
     * Register 0xFE is written first, then the top 5 bits go to 0x03 and the low byte to 0x04; for
     * example 1100 writes 4 and 0x4C. The method stops at the first failed write, and bUpdate is
     * not used.
     */
    private long vxdSetExposure(long dwExposure, boolean bUpdate) {
        int nExposure = (int) dwExposure;
        long nResult = vxdSetSensorRegister(0xFE, 0x00);
        if (nResult != 0) {
            return nResult;
        }
        nResult = vxdSetSensorRegister(0x03, (nExposure >> 8) & 0x1F);
        if (nResult != 0) {
            return nResult;
        }
        return vxdSetSensorRegister(0x04, nExposure & 0xFF);
    }

    /**
     * Does nothing before a device is open and returns 0 either way, so callers cannot detect LED
     * failures.
     */
    private long vxdSetLedOn(boolean bOn) {
        if (m_au3826 != null) {
            if (bOn) {
                m_au3826.LedOn();
            } else {
                m_au3826.LedOff();
            }
        }
        return 0;
    }

    /**
     * Writes 0x02 to register 0xFE and then the value to 0xD0, stopping at the first failed write
     * and returning its code.
     */
    private long vxdSetGlobalSaturation(byte byValue) {
        long nResult = 0;
        byte[][] pbtInitTable = new byte[2][2];

        pbtInitTable[0][0] = (byte)0xFE;
        pbtInitTable[0][1] = (byte)0x02;
        pbtInitTable[1][0] = (byte)0xD0;
        pbtInitTable[1][1] = byValue;

        int nCount = pbtInitTable.length;
        for (int i = 0; i < nCount; i++) {
            byte[] pInfo = pbtInitTable[i];
            nResult = vxdSetSensorRegister(pInfo[0], pInfo[1]);
            if (nResult != 0) break;
        }

        return nResult;
    }

    @Override
    public long WriteFWData(byte[] pData, int nLength, boolean bIsWrite) {
        return vxdWriteFWData(0, pData, nLength, bIsWrite);
    }

    @Override
    public long WriteFWData(int nOffset, byte[] pData, int nLength, boolean bIsWrite) {
        return vxdWriteFWData(nOffset, pData, nLength, bIsWrite);
    }

    /**
     * The offset is relative to MAP_ADDR_FIRMWARE_DATA; for example offset 10 addresses 9512.
     * Address and length are narrowed to short, and any failure stores and returns 51.
     */
    public long vxdWriteFWData(int nOffset, byte[] pData, int nLength, boolean bIsWrite) {
        SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() iswrite=" + bIsWrite);
        SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() length=" + nLength);
        int nAddress = nOffset + MAP_ADDR_FIRMWARE_DATA;
        SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() address=" + nAddress);
        boolean bResult;
        if (bIsWrite)
            bResult = m_au3826.EEPROMWrite((short) nAddress, (short) nLength, pData);
        else
            bResult = m_au3826.EEPROMRead((short) nAddress, (short) nLength, pData);
        if (!bResult) {
            m_ErrorCode = 51;
            return 51;
        }
        m_ErrorCode = 0;
        return 0;
    }

    private long vxdSetAutoOnPower(boolean bOn) {
        if (!m_au3826.SetAutoPower((byte) (bOn ? 1 : 0))) {
            return 2;
        }
        return 0;
    }

    private long vxdReset() {
        if (!m_au3826.SetSensorResetInit()) {
            return 2;
        }
        return 0;
    }

    @Override
    public boolean GetAcquisitionMode() {
        return vxdGetAcquisitionMode();
    }

    private boolean vxdGetAcquisitionMode() {
        return m_bIsAcquisitionMode;
    }

    /**
     * The mode flag is updated even if starting or stopping the stream fails, and the method
     * always returns 0.
     */
    private long vxdSetAcquisitionMode(boolean bOn) {
        if (bOn) {
            vxdStartSendingImg(false, true);
            m_bIsAcquisitionMode = true;
        } else {
            vxdStopSendingImg();
            m_bIsAcquisitionMode = false;
        }
        return 0;
    }

    /**
     * bFastMode is not used; with bStreamMode false, nothing is sent and 0 is returned.
     */
    private long vxdStartSendingImg(boolean bFastMode, boolean bStreamMode) {
        if (bStreamMode && !m_au3826.CaptureStartStreamMode()) {
            return 51;
        }
        return 0;
    }

    private long vxdStopSendingImg() {
        if (!m_au3826.CaptureStop()) {
            return 51;
        }
        return 0;
    }

    private long vxdOpen(long nInstance) {
        return vxdOpenUSB(nInstance);
    }

    private long vxdClose() {
        return vxdCloseUSB();
    }

    /**
     * nInstance is not used. Each open builds a new logger and device object for the current USB
     * device, and any exception is logged and reported as 2.
     */
    private long vxdOpenUSB(long nInstance) {
        long nResult;
        try {
            log = new SGLog();
            UsbDevice device = getSGUsbInterface().getDevice();
            m_au3826 = new ValdaTorDevice(device, getApplicationContext(), log);
            m_au3826.openCamera(false);
            nResult = 0;
        } catch (Exception e) {
            SGLog.e(TAG, e.toString());
            nResult = 2;
        }
        return nResult;
    }

    /**
     * Closes only an opened device, and always resets the instance index to -1 for the next
     * vxdOpen.
     */
    private long vxdCloseUSB() {
        if (m_au3826 != null && m_au3826.isOpened()) {
            m_au3826.closeUSB();
        }
        m_deviceIdInfo.nInstance = -1;
        return 0;
    }

    @Override
    protected long vxdReadSerialNum(byte[] pSerialNum) {
        return vxdWriteSerialNum(pSerialNum, false);
    }

    /**
     * On write, the 15 characters go to even offsets 0, 2, ..., 28 and the odd bytes stay 0. On
     * read, the same offsets are copied back. pSerialNum must hold at least 15 bytes, and a failed
     * EEPROM call returns 51.
     */
    private long vxdWriteSerialNum(byte[] pSerialNum, boolean bIsWrite) {
        // The serial number is stored in every other byte of the EEPROM area.
        byte[] pData = new byte[MAP_LEN_SERIALNUMBER];
        boolean bResult;
        if (bIsWrite) {
            for (int i = 0; i < SN_LEN; i++) {
                pData[i * 2] = pSerialNum[i];
            }
            bResult = m_au3826.EEPROMWrite((short) MAP_ADDR_SERIALNUMBER, (short) MAP_LEN_SERIALNUMBER, pData);
        } else {
            bResult = m_au3826.EEPROMRead((short) MAP_ADDR_SERIALNUMBER, (short) MAP_LEN_SERIALNUMBER, pData);
            for (int i = 0; i < SN_LEN; i++) {
                pSerialNum[i] = pData[i * 2];
            }
        }
        if (!bResult) {
            return 51;
        }
        return 0;
    }

    public long vxdReadFirmware(byte[] pData) {
        if (!m_au3826.ReadFirmware(pData)) {
            return 51;
        }
        return 0;
    }

    private void DumpFile(String fileName, byte[] pData) {}

    @Override
    protected long setIRLedOnEx(boolean bOn) {
        return 61;
    }


    public long vxdDumpFrame() {
        return 0;
    }

    @Override
    protected long vxdSetIrLedOn(boolean bOn)
    {
        return 0;
    }

    public long vxdWriteLedData(byte[] i2cdata, boolean bIsRead)
    {
        return 0;
    }


    /**
     * nInstance is -1 whenever no device is open; it is set by initMembers and reset by
     * vxdCloseUSB.
     */
    private static class DEVICE_ID_INFO {
        int nInstance;
        long dwVid;
        long dwPid;
        byte[] szSerialNum;
        long dwFwVersion;

        DEVICE_ID_INFO() {
            nInstance = 0;
            dwVid = 0;
            dwPid = 0;
            szSerialNum = new byte[16];
            dwFwVersion = 0;
        }
    }

    /**
     * The frame fields describe the raw sensor window read into frameBuffer. The image fields
     * describe the processed output and its mask. The mask bounds come from
     * IprocUtilGetFingerArea.
     */
    private static class FP_IMAGE_INFO {
        int nYFix;
        long dwDPI;
        int dwContrast;
        int dwBrightness;
        long dwExposure;
        int dwGain;
        long dwFrameX;
        long dwFrameY;
        int dwFrameSize;
        int dwFrameWidth;
        int dwFrameHeight;
        int dwImageSize;
        int dwImageWidth;
        int dwImageHeight;
        int nBackgroundImageMean;
        int nExposureSaturated;
        byte[] backgroundImage;
        byte[] frameBuffer;
        byte[] imageBuffer;
        int dwMaskStartX;
        int dwMaskStartY;
        int dwMaskEndX;
        int dwMaskEndY;
        byte[] imageMask;
    }

    private void SetFeatures(Fdu10aFwData.FW_DATA pFwData)
    {
    }

    /**
     * nWidth is not used; the result is the tuning position plus the offset, for example 0 + 100 =
     * 100.
     */
    private int XPOS_ON_CMOS(int nXPosOnImgTuning, int nWidth, int x) {
        return (nXPosOnImgTuning + x);
    }

    /**
     * Flips the position against the 1000 tuning rows; for example 1000 - (0 + 1000) + 200 = 200.
     */
    private int YPOS_ON_CMOS(int nYPosOnImgTuning, int nHeight, int y) {
        return (HEIGHT_IMAGE_TUNING - (nYPosOnImgTuning + nHeight) + y);
    }

    private native long jniInitDevice(byte[] fwData, int yFix, long dpi, int contrast, int brightness, long exposure, int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize, int imageWidth, int imageHeight, int bkImageMean, int exposureSaturated);

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    private native long jniSetExposure(long exposure, long led);

    private native long jniDoModify(byte[] src, byte[] dst);

    private native void Bayer2GrayConvertGreen(int frameWidth, int frameHeight, byte[] pImage);

    private native void Bayer2GrayConvertGreenEx(int frameWidth, int frameHeight, byte[] pImage);

    private native boolean jniBrightnessUtilGetBrightnessRange(int deviceType, int cmosType, int exposureTime, int dfrSensRefExp, int[] integrationTimes);

    private native long jniBrightnessUtilGetDefaultExposure(int deviceType, int cmosType);

    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] pImage);

    private native boolean IprocUtilGetFingerObject(int brightness, int width, int height, byte[] pImage, byte[] mask);

    private native void IprocUtilDetectFingerWithImage(int width, int height, byte[] pImage, boolean[] fingerOn, int sim);

    private native int IprocUtilSwitchLeftRight(int frameWidth, int frameHeight, byte[] pImage);

    private native int IprocUtilRotateLeft90(byte[] src, int srcWidth, int srcHeight, byte[] dest);

    private native boolean IprocUtilGetFingerArea(int width, int height, byte[] pImage, byte[] mask,
                                                  int[] maskStartX, int[] maskStartY, int[] maskEndX, int[] maskEndY, boolean bCutImage);

    /**
     * Returns true, so every branch above that checks this method takes its true path.
     */
    private boolean vxdIsUAIRWBFConnected(){return true;}
    private long vxdSetGainValue(int nGain) {
        return 0;
    }

    private long vxdSetGainValue(int nGain, boolean bUpdate) {
        return 0;
    }


    void RetrieveConfig() {}

}
