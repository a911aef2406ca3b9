package ValdaTor.Driver;

import android.content.Context;

import com.melrizo.alcamsdk.ValdaTorDevice;

/**
 * Drives the sensor through a ValdaTorDevice handle (m_au3826) for USB, sensor registers, EEPROM
 * and LED, and through the jnisgfdu09a native library for image processing and brightness tables.
 * openDevice must succeed before any capture call.
 */
public class Fdu09aISensor extends ISensor {

    private static final String TAG = "ValdaTor.Driver.Fdu09aISensor";

    private static final int FAP30_ARRAY_SIZE = 10240;
    private static final int GC2145_ARRAY_SIZE = 10240;
    /**
     * The full sensor frame is 1600 x 1200 one-byte pixels, 1920000 bytes. m_fullframeBuffer and
     * the default frameBuffer are sized from these two values, and ReadImageData uses the width as
     * the row stride when cropping.
     */
    private static final int GC2145_FRAME_WIDTH = 1600;
    private static final int GC2145_FRAME_HEIGHT = 1200;
    private static final int GC2145_START_X = 0;
    private static final int GC2145_START_Y = 0;
    /**
     * The 400 x 500 image size is what captureImage reports on the smart-capture path and what the
     * fake detector is initialised with; setImageInfo allocates imageBuffer and backgroundImage at
     * 200000 bytes from it.
     */
    private static final int GC2145_IMAGE_WIDTH = 400;
    private static final int GC2145_IMAGE_HEIGHT = 500;
    private static final int GC2145_MAX_IMAGE_WIDTH = 1600;
    private static final int GC2145_MAX_IMAGE_HEIGHT = 1200;
    public static final int FAP30_IMAGE_WIDTH = 400;
    public static final int FAP30_IMAGE_HEIGHT = 500;
    private static final int IMAGE_WIDTH_ON_CMOS_DEFAULT = GC2145_FRAME_WIDTH;
    private static final int IMAGE_HEIGHT_ON_CMOS_DEFAULT = GC2145_FRAME_HEIGHT;
    private static final int IMAGE_X_ON_CMOS_DEFAULT = GC2145_START_X;
    private static final int IMAGE_Y_ON_CMOS_DEFAULT = GC2145_START_Y;
    /**
     * AdjustGlobalSaturation moves the saturation value linearly between these two bounds: 64 at
     * or above the base brightness, up to 208 at brightness 0.
     */
    private static final byte DEFAULT_GLOBAL_SATURATION = 64;
    private static final int MAX_GLOBAL_SATURATION = 208;
    private static final int FAP30_BACKGROUND_IMAGE_WIDTH = 200;
    private static final int FAP30_BACKGROUND_IMAGE_HEIGHT = 125;
    private static final int I2C_EXPO_H = 48;
    private static final int I2C_EXPO_L = 49;
    private static final int GA_HDS_H = 65;
    private static final int GA_HDS_L = 66;
    private static final int GA_HDW_H = 67;
    private static final int GA_HDW_L = 68;
    private static final int GA_VDS_H = 69;
    private static final int GA_VDS_L = 70;
    private static final int GA_VDH_H = 71;
    private static final int GA_VDH_L = 72;
    private static final int I2C_DEVID_SENSOR = 0x37; // without any R/W bits
    private static final int GC2145_I2C_DEVID_SENSOR = 0x37;
    private static final int I2C_ADDRMODE_WORD = 1;
    /**
     * Upper limit for the exposure registers: setExposureEx caps any request at 1200, and
     * GetExposureTimeGainBase looks for the first brightness table entry not above it.
     */
    private static final int MAX_EXPOSURE_TIME = 1200;
    /**
     * EEPROM map: the serial number occupies 30 bytes from 9472, two per character for SN_LEN
     * characters; the LED values take 4 bytes at 9502; WriteFWData addresses are offsets from
     * 9518.
     */
    private static final int MAP_ADDR_SERIALNUMBER = 9472;
    private static final int MAP_LEN_SERIALNUMBER = 30;
    private static final int MAP_ADDR_USER_SPACE = 9518;
    private static final int MAP_ADDR_LED_DATA = 9502;
    private static final int MAP_LEN_LED_VALUES = 4;
    private static final int SEEPROM_ADDR_IMG_COORD_ADDR = 7172;
    private static final int SN_LEN = 15;
    /**
     * Brightness runs 0..100, so the brightness tables hold MAX_BRIGHTNESS + 1 = 101 entries, and
     * any index outside that range throws ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_BRIGHTNESS = 100;
    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int GC2145_PCLK_24MHZ = 0;
    private static final int GC2145_PCLK_48MHZ = 1;
    private static final int GC2145_PCLK_60MHZ = 2;
    private static final int GC2145_PCLK_66MHZ = 3;
    private static final int GC2145_PCLK = GC2145_PCLK_60MHZ;
    private static final int PREVIEW_MODE_SNAPSHOT_V1 = 0;
    private static final int PREVIEW_MODE_SNAPSHOT_V2 = 1;
    private static final int PREVIEW_MODE_CONTINUOUS = 2;

    static {
        // Every native method below is bound from this library when the class is initialised; if
        // the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and no
        // instance can be created.
        System.loadLibrary("jnisgfdu09a");
    }

    /**
     * Holds the value jniIsensor_Create returned when the constructor ran Open.
     */
    public long jniLoadStatus;
    /**
     * openDevice accepts only PID_U30_A; InitSensorReg writes the full register sequence for
     * PID_U30 and resets the sensor for PID_U30_A.
     */
    private static final int PID_U30 = 0x2400;
    private static final int PID_U30_A = 0x2410;

    private static int SET_MODIFY_IMG = 1;

    private static final int MAX_DEVS = 10;

    private boolean m_bModifyImage;
    private boolean m_bBlendImage;
    private boolean m_bIsFinger;
    private boolean m_bTurnOnIRLed;
    private boolean m_bUseSmartCapture;
    /**
     * Receives the whole sensor frame on each read before the frame window is cut out of it; it is
     * one byte longer than 1600 x 1200.
     */
    byte[] m_fullframeBuffer;
    private boolean m_bGainControl;
    private boolean m_bSharpness;
    private boolean m_bSpoofReject;
    /**
     * Brightness table: index 0..100 gives the integration time written for that brightness. Every
     * entry is 0 until SetBrightnessTable fills it during openDevice.
     */
    private int[] m_dwBrightnesses;
    private int[] m_dwBrightnessesEx;
    byte[] m_byBackLedValues;
    byte[] m_byGains;
    /**
     * m_curBrightness is the last value given to setBrightnessEx and feeds AdjustGlobalSaturation;
     * ReadImageData copies it into m_prevBrightness.
     */
    int m_curBrightness;
    int m_prevBrightness;
    private int m_nMinGain;
    private int m_nMaxGain;
    /**
     * Set by SetFakeDetectionLevel and passed to the fake detector and smart capture; at 0 or
     * below, IsFingerOn reports a finger without asking the device.
     */
    private int m_nFakeDetectionLevel;
    private DEVICE_ID_INFO m_deviceIdInfo;
    private long m_dwSpeedOfCapture;
    private int m_nDeviceModel;
    private int m_nCmosType;
    private FP_IMAGE_INFO m_imageInfo;
    private FakeDetectFdu09a m_pFakeDetector;
    private SmartCapture3Fdu09a m_pSmartCapture3;
    Fdu09aFwData m_pFwData;
    DeviceInfoParam m_deviceInfo2;
    SmartCapture3Fdu09a.SMART_CAPTURE3_DETAIL m_pSc3Details;
    boolean m_nLiveFingerLogEnable;
    private static final int BACKGROUND_IMAGE_WIDTH = FAP30_BACKGROUND_IMAGE_WIDTH;
    private static final int BACKGROUND_IMAGE_HEIGHT = FAP30_BACKGROUND_IMAGE_HEIGHT;
    NexLiveFingerDetector m_nlfdEngine;
    private static final int NUM_INTGTIME = 20;
    boolean m_bNexIdEnabled;
    private static final int MAX_IMAGE_WIDTH = GC2145_MAX_IMAGE_WIDTH;
    private static final int MAX_IMAGE_HEIGHT = GC2145_MAX_IMAGE_HEIGHT;
    private static final int MIN_GAIN = 64;
    private static final int MAX_GAIN = 208;
    private static final int MAX_GAIN_8 = 70;
    private static final int MAX_GAIN_TABLE = 80;
    private static final int WIDTH_IMAGE_TUNING = 1600;
    private static final int HEIGHT_IMAGE_TUNING = 1200;
    private static final int DEFAULT_GAIN = 64;
    private static final int SEEPROM_ADDR_FIRMWARE_DATA = 8192; //0x2000
    private static final int SEEPROM_ADDR_LED = 8176;
    private static final int MAX_GET_IMAGE_EX_WIDTH = WIDTH_IMAGE_TUNING;
    private static final int MAX_GET_IMAGE_EX_HEIGHT = HEIGHT_IMAGE_TUNING;
    private static final int SRC_WIDTH = GC2145_FRAME_WIDTH;
    private static final int SRC_HEIGHT = GC2145_FRAME_HEIGHT;
    private static final int DEFAULT_CONTRAST = 0;
    private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
    private static final int I2C_ADDRMODE_BYTE = 0;

    private SGLog log;
    /**
     * Null until vxdOpenUSB creates it, so register, EEPROM, frame and setLedOn calls need a
     * successful open first; vxdSetLedOn and vxdCloseUSB are the only methods that check it for
     * null.
     */
    private ValdaTorDevice m_au3826;

    public Fdu09aISensor(Context context){
        // The context is stored first because vxdOpenUSB and ReadFirmwareData later take it from
        // getApplicationContext.
        setApplicationContext(context);
        Fdu09aISensorConstructor();

    }

    public void Fdu09aISensorConstructor() {

        // Open runs jniIsensor_Create; its result is kept only in jniLoadStatus and does not stop
        // construction.
        jniLoadStatus = Open();

        // initMembers must come before setImageInfo below, which writes into the m_imageInfo
        // object created there and would otherwise throw NullPointerException.
        initMembers();
        // Set after initMembers, which puts m_nCmosType back to 0; these two values are what
        // SetBrightnessTable hands to the native table functions and what the fake detector is
        // initialised with.
        m_nDeviceModel = 18;
        m_nCmosType = 6;
        FP_IMAGE_INFO imageInfo = this.new FP_IMAGE_INFO();
        imageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        imageInfo.dwContrast = DEFAULT_CONTRAST;
        imageInfo.dwGain = DEFAULT_GAIN;
        // dwDPI receives GC2145_IMAGE_HEIGHT, 500, and getDeviceInfo reports it as imageDPI.
        imageInfo.dwDPI = GC2145_IMAGE_HEIGHT;
        imageInfo.frameBuffer = null;
        imageInfo.imageBuffer = null;
        imageInfo.dwFrameWidth = GC2145_FRAME_WIDTH;
        imageInfo.dwFrameHeight = GC2145_FRAME_HEIGHT;
        imageInfo.dwImageWidth = GC2145_IMAGE_WIDTH;
        imageInfo.dwImageHeight = GC2145_IMAGE_HEIGHT;
        // setImageInfo copies these values, recomputes both sizes from width and height and
        // allocates the buffers: 400 x 500 = 200000 bytes for imageBuffer and backgroundImage, and
        // 1600 x 1200 = 1920000 bytes for frameBuffer.
        setImageInfo(imageInfo);
        m_UseSensor_LED = true;

        m_bNexIdEnabled = false;
        m_nLiveFingerLogEnable = false;


    }

    public long Open(){
        long result = 0;
                result = jniIsensor_Create();
        return result;
    }

    private native long jniIsensor_Create();



    @Override
    public long close() {
        closeDevice();
        clearImageInfo();
        releaseMembers();
        return jniIsensor_Terminate();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private void initMembers() {
        // nInstance -1 marks no open instance; vxdCloseUSB puts it back to -1 on every close.
        m_deviceIdInfo = this.new DEVICE_ID_INFO();
        m_deviceIdInfo.nInstance = -1; // no instance
        m_imageInfo = this.new FP_IMAGE_INFO();
        m_deviceInfo2 = new DeviceInfoParam();
        int i;
        m_byBackLedValues = new byte[MAP_LEN_LED_VALUES];
        for (i = 0; i < MAP_LEN_LED_VALUES; i++) {
            m_byBackLedValues[i] = 0;
        }
        m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
        for (i = 0; i < (MAX_BRIGHTNESS + 1); i++) {
            m_dwBrightnesses[i] = 0;
        }
        m_dwBrightnessesEx = new int[MAX_BRIGHTNESS + 1];
        for (i = 0; i < (MAX_BRIGHTNESS + 1); i++) {
            m_dwBrightnessesEx[i] = 0;
        }
        m_byGains = new byte[MAX_GAIN_TABLE];
        m_bModifyImage = true;
        m_bBlendImage = true;
        m_bIsFinger = false;
        // Sized for one full 1600 x 1200 frame plus one byte; getTimeOfCapture and ReadImageData
        // read straight into it.
        m_fullframeBuffer = new byte[GC2145_MAX_IMAGE_WIDTH * GC2145_MAX_IMAGE_HEIGHT + 1];
        m_nDeviceModel = 18;
        m_nCmosType = 0;
        m_dwSpeedOfCapture = 0;
        // The fake detector exists from construction, while the smart capture object is made in
        // CreateSmartCaptureObj once the brightness table is ready.
        m_pFakeDetector = new FakeDetectFdu09a();
        m_pSmartCapture3 = null;
        m_nFakeDetectionLevel = 1;
        m_bTurnOnIRLed = false;
        m_bUseSmartCapture = true;
        m_ErrorCode = 0;
        m_pFwData = null;
        m_bGainControl = false;
        m_nMinGain = MIN_GAIN;
        m_nMaxGain = MAX_GAIN;
        m_bSharpness = false;
        m_pSc3Details = null;
        m_bSpoofReject = false;
        m_curBrightness = 0;
        m_prevBrightness = 0;
    }

    private void releaseMembers() {
        m_deviceIdInfo = null;
        m_imageInfo = null;
        m_deviceInfo2 = null;
        m_byBackLedValues = null;
        m_dwBrightnesses = null;
        m_byGains = null;
        // The smart capture object was built with the fake detector, so it is closed first; both
        // are then nulled, so a second release skips the close calls.
        if (m_pSmartCapture3 != null) {
            m_pSmartCapture3.close();
        }
        m_pSmartCapture3 = null;
        if (m_pFakeDetector != null) {
            m_pFakeDetector.close();
        }
        m_pFakeDetector = null;
        System.gc();
    }

    private long setImageInfo(FP_IMAGE_INFO info) {

        // A null info returns 3 and leaves m_imageInfo and its buffers untouched.
        if (info == null) {
            return 3;
        }
        m_imageInfo.nYFix = info.nYFix;
        m_imageInfo.dwDPI = info.dwDPI;
        m_imageInfo.dwContrast = info.dwContrast;
        m_imageInfo.dwBrightness = info.dwBrightness;
        m_imageInfo.dwExposure = info.dwExposure;
        m_imageInfo.dwGain = info.dwGain;
        m_imageInfo.dwFrameX = info.dwFrameX;
        m_imageInfo.dwFrameY = info.dwFrameY;
        m_imageInfo.dwFrameSize = info.dwFrameSize;
        m_imageInfo.dwFrameWidth = info.dwFrameWidth;
        m_imageInfo.dwFrameHeight = info.dwFrameHeight;
        m_imageInfo.dwImageSize = info.dwImageSize;
        m_imageInfo.dwImageWidth = info.dwImageWidth;
        m_imageInfo.dwImageHeight = info.dwImageHeight;
        m_imageInfo.nBackgroundImageMean = info.nBackgroundImageMean;
        m_imageInfo.nExposureSaturated = info.nExposureSaturated;
        // Both sizes are recomputed here, so the dwImageSize and dwFrameSize passed in info are
        // ignored; the constructor's values give 200000 and 1920000. Each call allocates new
        // buffers in place of the old ones.
        m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
        m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];
        int i;
        for (i = 0; i < m_imageInfo.dwImageSize; i++) {
            m_imageInfo.imageBuffer[i] = (byte) 0;
        }
        m_imageInfo.backgroundImage = new byte[m_imageInfo.dwImageSize];
        for (i = 0; i < m_imageInfo.dwImageSize; i++) {
            m_imageInfo.backgroundImage[i] = (byte) 0;
        }
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
        m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];
        for (i = 0; i < m_imageInfo.dwFrameSize; i++) {
            m_imageInfo.frameBuffer[i] = (byte) 0;
        }
        return 0;
    }

    private void clearImageInfo() {

        // Only the buffers are released, and the geometry fields stay; a null m_imageInfo after
        // releaseMembers is skipped.
        if (m_imageInfo != null) {
            m_imageInfo.backgroundImage = null;
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }
        System.gc();
    }

    private long NotSupported() {
        // Stores and returns 61, the same code openDevice gives for a device whose product id is
        // not PID_U30_A.
        return m_ErrorCode = 61;
    }

    private long initDevice() {
        // Each step runs only if every step before it returned 0, so the first error is the one
        // returned. InitSensorReg sets up the sensor, getDeviceInfo reads the serial number that
        // ReadFirmwareData and the fake detector need, and the brightness table built in
        // CreateSmartCaptureObj must exist before initBrightness reads it.
        long result = InitSensorReg();
        //retrieve device info from internal variables
        if (result == 0) {
            // Its result is not checked, so a failed serial read does not stop initialisation.
            getDeviceInfo(m_deviceInfo2);
        }
        //read firmware data
        if (result == 0) {
            // A failed read ends the initialisation with its error code.
            result = ReadFirmwareData();
            // The native side is given the geometry as it stands before SetFrameWindow below
            // replaces the frame window with the one stored in the firmware data.
            if (result == 0)
                result = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(), m_imageInfo.nYFix, m_imageInfo.dwDPI, m_imageInfo.dwContrast,
                    m_imageInfo.dwBrightness, m_imageInfo.dwExposure, m_imageInfo.dwGain, m_imageInfo.dwFrameX,
                    m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight,
                    m_imageInfo.dwImageSize, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight,
                    m_imageInfo.nBackgroundImageMean, m_imageInfo.nExposureSaturated);
            if (result == 0) {
                // SetFrameWindow changes only the frame fields and dwFrameSize, while frameBuffer
                // keeps its 1920000 bytes, so the firmware window's width x height must not exceed
                // 1920000.
                SetFrameWindow(m_pFwData.GetFwData());
                SetFeatures(m_pFwData.GetFwData());     // not implemented yet
            }
        }

        if (result == 0) {
            // Must come after ReadFirmwareData: it reads the gain and brightness parameters from
            // m_pFwData and throws NullPointerException without it.
            result = CreateSmartCaptureObj();
        }

        if (result == 0) {
            result = InitDeviceEx();
        }

        if (result == 0) {
            RetrieveConfig();
        }
        if (result == 0) {
            // Applies the brightness and gain held in m_imageInfo, using the table
            // CreateSmartCaptureObj just filled; it returns 0 in every case.
            initBrightness();
        }
        return result;
    }

    private long initBrightness() {

        long lExposure = 0;
        int dwBrightness = 0;
        int dwGain = 0;

        dwGain = m_imageInfo.dwGain;
        dwBrightness = m_imageInfo.dwBrightness;

        // Below the default brightness, the direct exposure write uses the table entry for 50.
        // Example: brightness 30 makes setBrightnessEx write entry 30, then vxdSetExposure
        // overwrites the registers with entry 50. The registers therefore end at the entry for the
        // larger of the brightness and 50, and a brightness above 100 throws in this lookup.
        if (dwBrightness < DEFAULT_BRIGHTNESS) {
            lExposure = m_dwBrightnesses[DEFAULT_BRIGHTNESS];
        } else {
            lExposure = m_dwBrightnesses[dwBrightness];
        }
        // false leaves dwBrightness unchanged, since it already holds the value being applied; the
        // results of these four calls are not checked.
        setBrightnessEx(dwBrightness, false);
        setGainValueEx(dwGain);
        vxdSetExposure(lExposure, true);
        vxdSetGainValue(dwGain, true);

        return 0;
    }

    private long ReadFirmwareData() {
        // A new Fdu09aFwData is made on each call from the serial number getDeviceInfo read. Only
        // Read's return decides the result, and false gives 2.
        m_pFwData = new Fdu09aFwData(this, m_deviceInfo2.deviceSN, getApplicationContext());
        boolean[] bFwDataAvailable = {false};
        if (!m_pFwData.Read(bFwDataAvailable)) {
            return 2;
        }
        return 0;
    }

    private long CreateSmartCaptureObj() {

        int nDeviceModel = m_nDeviceModel;
        int nCmosType = m_nCmosType;
        int nImageWidth = m_imageInfo.dwImageWidth;
        int nImageHeight = m_imageInfo.dwImageHeight;

        // A firmware gain below DEFAULT_GAIN (64) is ignored, and dwGain and m_nMinGain keep their
        // values; otherwise both take the firmware gain.
        if (m_pFwData.GetFwData().gain_value >= DEFAULT_GAIN) {
            m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;
            m_nMinGain = (byte) m_pFwData.GetFwData().gain_value;
        }
        // Fills m_dwBrightnesses and writes the default exposure. The fake detector is initialised
        // only if that succeeded, with the 400 x 500 image size and the current detection level.
        long nRet = SetBrightnessTable(nDeviceModel, nCmosType);

        if (nRet == 0) {
            nRet = m_pFakeDetector.initialize(
                    this,
                    nDeviceModel,
                    nCmosType,
                    nImageWidth,
                    nImageHeight,
                    m_nFakeDetectionLevel,
                    m_deviceInfo2.deviceSN,
                    false
            );
        }

        if (nRet == 0) {
            // The smart capture object is created once and kept across later openDevice calls. It
            // receives m_pSc3Details as it stands, which initMembers sets to null.
            if (m_pSmartCapture3 == null) {
                m_pSmartCapture3 = new SmartCapture3Fdu09a(
                        m_pFakeDetector,
                        m_pSc3Details,
                        getApplicationContext()
                );
            }
        }

        return nRet;
    }

    private void SetFrameWindow(Fdu09aFwData.FW_DATA fwData) {
        // Copies the window stored in the firmware data into m_imageInfo; ReadImageData later
        // crops each frame to exactly these four values.
        m_imageInfo.dwFrameX = fwData.window.x;
        m_imageInfo.dwFrameY = fwData.window.y;
        m_imageInfo.dwFrameWidth = fwData.window.width;
        m_imageInfo.dwFrameHeight = fwData.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    }

    private long InitDeviceEx() {
        // SetFrameWindowPos logs the window and calls dumpFrame, while the crop itself is done in
        // ReadImageData from m_imageInfo. Returns 0 in every case.
        SetFrameWindowPos((int) m_imageInfo.dwFrameX, (int) m_imageInfo.dwFrameY,
                m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);
        return 0;
    }

    @Override
    public long getDeviceInfo(DeviceInfoParam param) {

        // A null param does nothing and returns 0. Otherwise the serial number read result is
        // returned, and a failed descriptor read only leaves FWVersion unset.
        long dwErrorCode = 0;
        if (param != null) {
            // comPort and deviceID are fixed values; the rest come from m_imageInfo at the time of
            // the call.
            param.comPort = 957;
            param.comSpeed = 0;
            param.imageWidth = m_imageInfo.dwImageWidth;
            param.imageHeight = m_imageInfo.dwImageHeight;
            param.contrast = m_imageInfo.dwContrast;
            param.brightness = m_imageInfo.dwBrightness;
            param.gain = m_imageInfo.dwGain;
            param.imageDPI = (int) m_imageInfo.dwDPI;
            USBDeviceDescriptor deviceDesc = new USBDeviceDescriptor();
            if (getDeviceDescriptor(deviceDesc) == 0) {
                param.FWVersion = deviceDesc.bcdDevice;
            }
            dwErrorCode = vxdReadSerialNum(param.deviceSN);
            param.deviceID = 0;
        }
        return dwErrorCode;
    }

    private long CheckLiveFinger(boolean[] bLive) {
        // A local array is queried, so the device is read even when bLive is null; the caller's
        // array is written only when one is given.
        boolean[] detected = {false};
        long ret = vxdCheckLiveFinger(detected);
        if (bLive != null) {
            bLive[0] = detected[0];
        }
        return ret;
    }

    private boolean IsFingerOn() {
        boolean[] isImaged = {false};
        // A detection level of 0 or below reports a finger without reading the device; otherwise a
        // failed touch read leaves the answer false.
        if (m_nFakeDetectionLevel > 0) {
            CheckLiveFinger(isImaged);
        } else {
            isImaged[0] = true;
        }
        return isImaged[0];
    }

    private long setIntegrationTime(long lValue) {
        return setIntegrationTimeEx(lValue);
    }

    private long setIntegrationTimeEx(long lValue) {
        // The exposure goes straight to the sensor registers through vxdSetExposure.
        return vxdSetExposure(lValue);
    }

    private long InitBackLedValue() {
        return GetBackLedValueEEPROM(m_byBackLedValues);
    }

    private long GetBackLedValueEEPROM(byte[] bValues) {
        long ret = 0;
        // The buffer has one spare byte. vxdWriteLedData with bWrite false reads
        // MAP_LEN_LED_VALUES (4) bytes from MAP_ADDR_LED_DATA, and those four are copied to
        // bValues only when the read returns 0; on failure bValues is left alone and 51 is
        // returned.
        int nMaxLedNum = MAP_LEN_LED_VALUES + 1;
        byte[] byLedData = new byte[nMaxLedNum];
        ret = vxdWriteLedData(byLedData, false);
        if (ret == 0) {
            System.arraycopy(byLedData, 0, bValues, 0, 4);
        }

        return ret;
    }

    private void SetGainTable() {
        // The table spreads MAX_GAIN_TABLE (80) steps from just above m_nMinGain up to m_nMaxGain.
        // Example with 64 and 208: the step is 1.8, entry 0 = (byte) 65.8 = 65, and entry 1 = 67.
        // Values above 127 wrap to negative bytes, so readers must treat the entries as unsigned.
        float step = ((float) m_nMaxGain - (float) m_nMinGain) / MAX_GAIN_TABLE;
        int i;

        for (i = 0; i < MAX_GAIN_TABLE; i++) {
            m_byGains[i] = (byte) (m_nMinGain + step * (i + 1));
        }
    }

    private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
        long nRet = 0;
        long lDefaultExposure = 0;
        long[] lSpeedOfCapture = {0};
        int i;
        int[] nIntegrationTime = new int[MAX_BRIGHTNESS + 1];

        // The native default exposure for this model and CMOS type is written to the sensor first.
        // If that write fails, the table is not requested and the error is returned, though
        // m_dwSpeedOfCapture is still set.
        lDefaultExposure = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
        nRet = setIntegrationTimeEx(lDefaultExposure);

        if (nRet == 0) {
            if ((m_deviceIdInfo.dwFwVersion & 0xf000L) == 0x3000L) {
                lSpeedOfCapture[0] = 60;
            } else {
                lSpeedOfCapture[0] = 60;
            }
        }
        // The table is requested with a capture speed of 230 whichever branch ran above, and
        // m_dwSpeedOfCapture stores this value.
        lSpeedOfCapture[0] = 230;
        if (nRet == 0) {
            // Needs m_pFwData, so ReadFirmwareData must have run. The firmware exposure time and
            // minimum background gray go to the native table builder, which fills all 101 entries
            // or returns false; false becomes 3.
            short sExposureTime = m_pFwData.GetFwData().exposure_time;
            short sMinGrayBkImage = m_pFwData.GetFwData().min_gray_bkimage;
            if (jniBrightnessUtilGetBrightnessTable(nDeviceModel, nCmosType,
                    (int) lSpeedOfCapture[0],
                    sMinGrayBkImage,
                    sExposureTime,
                    nIntegrationTime)) {
                //Compute brightness value
                for (i = 0; i < Fdu09aISensor.MAX_BRIGHTNESS + 1; i++) {
                    m_dwBrightnesses[i] = nIntegrationTime[i];
                }
            } else {
                nRet = 3;
            }
        }

        m_dwSpeedOfCapture = lSpeedOfCapture[0];

        return nRet;
    }

    public long GetStatusOfTouchChip(boolean[] bFingerStatus) {

        // Unlike getStatusOfTouchChip, this returns 0 for any non-null array even when the device
        // read fails, and 3 only for null.
        long nRet = 3;
        if (bFingerStatus != null) {
            vxdCheckLiveFinger(bFingerStatus);
            nRet = 0;
        }
        return nRet;
    }

    private long getTimeOfCapture(long[] lValue) {
        long ret;
        // Two frames are dumped before timing starts. lValue[0] then receives the wall-clock
        // milliseconds one frame read took, and the read result is returned; a null lValue returns
        // 3 without reading.
        if (lValue != null) {
            long dwStartTickCount = 0;
            long dwEndTickCount = 0;
            dumpFrame();
            dumpFrame();
            dwStartTickCount = System.currentTimeMillis();
            if (vxdIsAPConnected())
                ret = vxdReadData(m_fullframeBuffer, 1920 * 1000, false);
            else
                ret = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
            dwEndTickCount = System.currentTimeMillis();
            dwEndTickCount = (dwEndTickCount - dwStartTickCount + 0) / (0 + 1);
            lValue[0] = dwEndTickCount;
        } else {
            ret = 3;
        }
        return ret;
    }

    private long getImageEx(byte[] ppImage, long dwTimeout, long dwWidth, long dwHeight, boolean bUseSmartCapture) {
        return 4;
    }

    @Override
    public long setExposureEx(long dwExposure, long dwLockFPS) {
        long lOldExposure, lNewExposure;
        int[] nExposureBase = {DEFAULT_BRIGHTNESS};
        // Without gain control, the request is only capped: 1500 becomes 1200 in the registers.
        lNewExposure = dwExposure;

        // With gain control, the exposure is also limited to the first table entry not above 1200,
        // and the saturation is set from how far m_curBrightness lies below that entry's index.
        if (m_bGainControl) {
            lOldExposure = dwExposure;
            lNewExposure = GetExposureTimeGainBase(nExposureBase);
            lNewExposure = lOldExposure <= lNewExposure ? lOldExposure : lNewExposure;
            AdjustGlobalSaturation(m_curBrightness, nExposureBase);	// Adjust Global Saturation
        }
        lNewExposure = lNewExposure > MAX_EXPOSURE_TIME ? (long) MAX_EXPOSURE_TIME : lNewExposure;

        long result = setIntegrationTime(lNewExposure);
        // On success, m_imageInfo.dwExposure and the native side get the requested value, not the
        // capped one: asking for 1500 stores 1500 while the registers hold 1200. On failure
        // nothing is recorded and jniSetExposure is not called.
        if (result == 0) {
            m_imageInfo.dwExposure = dwExposure;
            result = jniSetExposure(dwExposure, dwLockFPS);
        }

        return result;
    }

    private long GetExposureTimeGainBase(int[] nIndex) {
        // Scans the table from brightness 0 upward and returns the first integration time not
        // above 1200, with its index in nIndex[0]. If none fits, nIndex[0] is -1 and the entry for
        // brightness 50 is returned, which is then above 1200.
        int i = 0;
        long exposureGainBase = m_dwBrightnesses[DEFAULT_BRIGHTNESS];
        for (i = 0; i <= MAX_BRIGHTNESS; i++) {
            long targetBrightness = m_dwBrightnesses[i];
            if (MAX_EXPOSURE_TIME >= targetBrightness) {
                exposureGainBase = targetBrightness;
                break;
            }
        }
        // no brightness within the exposure limit
        if (i > MAX_BRIGHTNESS) {
            i = -1;
        }
        nIndex[0] = i;
        return exposureGainBase;
    }

    void AdjustGlobalSaturation(int index, int[] nBase) {
        int nMinSaturationValue = DEFAULT_GLOBAL_SATURATION;
        int baseBrightness = nBase[0];
        int nGlobalSaturationValue = nMinSaturationValue;

        // Example with base index 20: brightness 10 gives 64 + 144 * 10 / 20 = 136, brightness 0
        // gives 208, and 20 or more gives 64. A base of 0 or -1 always takes the first branch for
        // brightness 0 or more, so the division never sees a zero base.
        if (index >= baseBrightness) {
            SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
        } else {
            nGlobalSaturationValue = nMinSaturationValue + ((MAX_GLOBAL_SATURATION - nMinSaturationValue) * (baseBrightness - index)) / baseBrightness;
            // The byte cast wraps 136 to -120, but vxdSetSensorRegister casts back to a byte, so
            // the register still receives 0x88.
            SetGlobalSaturation((byte) nGlobalSaturationValue);
        }
    }

    private long SetGlobalSaturation() {

        byte sat = DEFAULT_GLOBAL_SATURATION;
        return SetGlobalSaturation(sat);
    }

    private long SetGlobalSaturation(byte sat) {
        return vxdSetGlobalSaturation(sat);
    }

    @Override
    public long getStatusOfIRLed(boolean[] bLightOn) {

        long nRet = 3;
        if (bLightOn != null) {
            // Reports the flag set by writeData code 6, not a state read from the device.
            bLightOn[0] = m_bTurnOnIRLed;
            nRet = 0;
        }
        return nRet;
    }

    @Override
    public long setBrightnessEx(int nValue, boolean bUpdateImageInfo) {

        // The value must be 0..100. The table entry is looked up before anything changes, so an
        // out-of-range value throws with no state altered.
        long value = getIntegrationTime(nValue);
        // m_curBrightness is set before setExposureEx because the gain control branch there reads
        // it; it keeps the new value even if the exposure write fails.
        m_curBrightness = nValue;
        long ret = setExposureEx(value, -1);
        if (ret == 0) {
            dumpFrame();
        }
        if (bUpdateImageInfo) {
            m_imageInfo.dwBrightness = nValue;
        }
        return ret;
    }

    private long getIntegrationTime(int nValue) {
        // Every entry is 0 until SetBrightnessTable has run during openDevice, so earlier calls
        // write exposure 0.
        return m_dwBrightnesses[nValue];
    }

    /**
     * The frame is always read into m_imageInfo.frameBuffer first, and a failed read returns 52.
     * With smart capture, bImage receives jniDoModify's output, reported as dwImageWidth x
     * dwImageHeight, and its error is returned. Without it, bImage receives the raw frame and must
     * hold dwFrameSize bytes (1920000 with the default window). The rotation works in place on
     * bImage at the reported size.
     */
    @Override
    public long captureImage(byte[] bImage, boolean bSmartCapture, boolean bNFakeLevel, int[] nWidth, int[] nHeight, boolean[] bModified) {

        // bNFakeLevel reaches vxdReadData as the bModify flag of ReadImage. The width and height
        // outputs and bModified are set only on success, and bModified reports the bSmartCapture
        // choice, not whether the image changed.
        int nImgWidth;
        int nImgHeight;

        if (bImage == null) {
            return 3;
        }
        // Any read error, including 53 from a failed frame read, is reported as 52.
        if (ReadImage(m_imageInfo.frameBuffer, bNFakeLevel, false) != 0) {
            return 52;
        }
        if (bSmartCapture) {
            nImgWidth = m_imageInfo.dwImageWidth;
            nImgHeight = m_imageInfo.dwImageHeight;
            long nModify = doModify(m_imageInfo.frameBuffer, bImage);
            if (nModify != 0)
                return nModify;
        } else {
            nImgWidth = m_imageInfo.dwFrameWidth;
            nImgHeight = m_imageInfo.dwFrameHeight;
            for (int i = 0; i < m_imageInfo.dwFrameSize; i++) {
                bImage[i] = m_imageInfo.frameBuffer[i];
            }
        }
        IprocUtilRotateRight180(bImage, nImgWidth, nImgHeight, bImage);

        if (nWidth != null) {
            nWidth[0] = nImgWidth;
        }
        if (nHeight != null) {
            nHeight[0] = nImgHeight;
        }
        if (bModified != null) {
            bModified[0] = bSmartCapture;
        }
        return 0;
    }

    private long doModify(byte[] frameBuffer, byte[] bImage) {
        return jniDoModify(frameBuffer, bImage);
    }

    @Override
    public long captureImage(byte[] bImage, boolean bSmartCapture, int[] nWidth, int[] nHeight, boolean[] bModified) {

        // Runs the same capture with bNFakeLevel false.
        return captureImage(bImage, bSmartCapture, false, nWidth, nHeight, bModified);
    }

    @Override
    protected long setLedOnEx(boolean bOn) {
        return vxdSetLedOn(bOn);
    }

    public long SetFakeDetectionLevel(int nValue) {
        long nErrorCode = 0;

        // Levels above 9 become 9, then anything above 1 becomes 1 because vxdIsAPConnected
        // returns true; negative levels pass unchanged. Example: 7 gives 1, while -3 stays -3 and
        // IsFingerOn then skips the device read. Returns 0 in every case.
        if (nValue > 9)
            nValue = 9;
        m_nFakeDetectionLevel = nValue;
        // limit the level to 1 while the AP device is connected
        if (vxdIsAPConnected()) {
            if (m_nFakeDetectionLevel > 1) {
                m_nFakeDetectionLevel = 1;
            }
        }

        return nErrorCode;
    }

    @Override
    protected long vxdReadSerialNum(byte[] szDevSN) {

        // This is the read direction of vxdWriteSerialNum: szDevSN must hold at least SN_LEN (15)
        // bytes.
        return vxdWriteSerialNum(szDevSN, false);
    }

    private long ReadSerialNumber(byte[] szSN) {

        return vxdReadSerialNum(szSN);
    }

    private long setGainValueEx(int nGain) {

        // m_imageInfo.dwGain changes only when vxdSetGainValue returns 0.
        long ret = 0;

        ret = vxdSetGainValue(nGain, true);
        if (ret == 0) {
            m_imageInfo.dwGain = nGain;
        }

        return ret;
    }

    // Wrapper functions
    @Override
    public long openDevice(long deviceId) {
        // deviceId is not used. vxdOpen returns 2 if creating or opening the device handle throws,
        // and that value is stored and returned.
        long result = vxdOpen(m_deviceIdInfo.nInstance);
        if (result == 0) {
            // Only PID_U30_A continues; any other product id closes the handle again and returns
            // 61. The firmware version, vendor id and product id are recorded before initDevice
            // because InitSensorReg branches on dwPid.
            if (getSGUsbInterface().getDevice().getProductId() == PID_U30_A) {
                m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
                m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
                m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
            } else {
                vxdClose();
                return m_ErrorCode = 61;
            }
            result = initDevice();
            // A failed initialisation closes the device again but returns the initialisation
            // error, not the close result.
            if (result != 0) {
                closeDevice();
            }
        }
        m_ErrorCode = result;

        return m_ErrorCode;
    }

    @Override
    public long closeDevice() {
        // Without a USB interface, nothing is closed and 2 is returned. Otherwise the LED is
        // switched off before closing, as vxdIsAPConnected returns true, and vxdClose resets
        // nInstance to -1 and returns 0.
        if (getSGUsbInterface() == null) {
            m_ErrorCode = 2;
            return 2;
        }
        //Turn off LED
        if (vxdIsAPConnected())
            setLedOnEx(false);
        m_ErrorCode = vxdClose();
        return m_ErrorCode;
    }

    @Override
    public long dumpFrame() {
        return vxdDumpFrame();
    }

    @Override
    public long getImage(byte[] ppImage) {
        // The result is also kept in m_ErrorCode.
        return m_ErrorCode = getImage(ppImage, m_bUseSmartCapture);
    }

    public long getImage(byte[] ppImage, boolean bUseSmartCapture) {
        // Start and End bracket the smart capture read, and End is skipped if GetImage throws.
        // m_pSmartCapture3 exists only after initDevice has reached CreateSmartCaptureObj, so this
        // needs a successful openDevice.
        m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
        long ret = m_pSmartCapture3.GetImage(m_nlfdEngine, ppImage, m_nFakeDetectionLevel,
                m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true, m_bModifyImage, bUseSmartCapture);
        m_pSmartCapture3.End();
        return ret;
    }

    @Override
    public long getStatusOfTouchChip(boolean[] bFingerStatus) {
        // Any device error from the touch read is reported as 2.
        return vxdCheckLiveFinger(bFingerStatus) != 0 ? 2 : 0;
    }

    @Override
    public long SetGetData(int nCommand, byte[] pMem) {
        if (pMem == null)
            return 3;
        m_ErrorCode = 3;
        return m_ErrorCode;
    }

    @Override
    public void writeData(byte nDataCode, byte bData) {

        // Unknown codes store 3, codes 2, 3 and 4 keep the initial 4, and codes 1, 7, 8 and 20 are
        // accepted with no effect. Only codes 0, 5 and 6 change state, and the outcome goes to
        // m_ErrorCode because the method returns nothing.
        long nErrorCode = 4;
        switch (nDataCode) {
            case 0:
                // The byte is widened with its sign, so a byte of -1 sets level -1.
                nErrorCode = SetFakeDetectionLevel(bData);
                break;
            case 1:
            case 7:
            case 8:
            case 20:
                nErrorCode = 0;
                break;
            case 2:
            case 3:
            case 4:
                break;
            case 5:
                nErrorCode = 0;
                m_bUseSmartCapture = bData != 0;
                break;
            case 6:
                nErrorCode = 0;
                m_bTurnOnIRLed = bData != 0;
                break;
            default:
                nErrorCode = 3;
                break;
        }
        m_ErrorCode = nErrorCode;
    }

    @Override
    public byte readData(byte nDataCode) {

        // Code 0 reads back 0 whatever the detection level. Codes 1, 5 and 6 return the matching
        // flag as 0 or 1, and any other code returns -1.
        byte reVal = -1; //return -1 if it is invalid
        switch (nDataCode) {
            case 0:
                reVal = 0;
                break;
            case 1:
                reVal = (byte) (m_bModifyImage ? 1 : 0);
                break;
            case 5:
                reVal = (byte) (m_bUseSmartCapture ? 1 : 0);
                break;
            case 6:
                reVal = (byte) (m_bTurnOnIRLed ? 1 : 0);
                break;
            default:
                break;
        }

        return reVal;
    }

    @Override
    public long setLedOn(boolean bOn) {
        // Uses m_au3826 without the null check that vxdSetLedOn makes, so a call before openDevice
        // throws NullPointerException.
        if (bOn)
            m_au3826.LedOn();
        else
            m_au3826.LedOff();
        return 0;
    }

    public long setExposure(long dwExposure, long dwLockFPS) {

        return setExposureEx(dwExposure, dwLockFPS);
    }

    private long setGainValue(int nGain) {
        m_ErrorCode = setGainValueEx(nGain);
        return m_ErrorCode;
    }

    @Override
    public long getLiveImageEx(byte[] lpImage, long dwTimeout,
                               long dwTargetWidth, long dwTargetHeight) {
        long result = getImageEx(lpImage, dwTimeout,
                dwTargetWidth,
                dwTargetHeight,
                m_bUseSmartCapture);
        return result;
    }

    private class I2C_PARAMS {
        int nDeviceId;
    }

    private class TRANSFER_PARAMS {
        int dwTransferSize;
    }

    /**
     * Geometry and buffers of the current capture. The frame is the window cut from the 1600 x
     * 1200 sensor frame at dwFrameX, dwFrameY, and the image is the output size of the native
     * modify step; setImageInfo and SetFrameWindow keep each size equal to width x height.
     */
    private class FP_IMAGE_INFO {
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
        byte[] imageBuffer;
        byte[] frameBuffer;
        byte[] backgroundImage;
    }

    private long vxdOpen(long nInstance) {
        return vxdOpenUSB(nInstance);
    }

    private long vxdClose() {
        return vxdCloseUSB();
    }

    // GC2145 sensor register initialization sequence
    private long vxdInitSensorReg() {

        // Each vxdSetSensorRegister result is dropped and rec stays 0, so the sequence returns 0
        // even when a write fails, and m_ErrorCode holds only the last write's outcome. Writes to
        // 0xfe select the register page for the writes after them, so no line can be moved across
        // those page writes.
        long rec = 0;

        vxdSetSensorRegister(0xfe, 0xf0);
        vxdSetSensorRegister(0xfe, 0xf0);
        vxdSetSensorRegister(0xfe, 0xf0);
        vxdSetSensorRegister(0xfc, 0x06);
        vxdSetSensorRegister(0xf7, 0x1d);
        vxdSetSensorRegister(0xf8, 0x82);
        vxdSetSensorRegister(0xfa, 0x30);
        vxdSetSensorRegister(0x08, 0x20);
        vxdSetSensorRegister(0xf9, 0xfe);
        vxdSetSensorRegister(0xfe, 0x00);

        vxdSetSensorRegister(0x03, 0x04);
        vxdSetSensorRegister(0x04, 0x00);
        vxdSetSensorRegister(0x09, 0x01);
        vxdSetSensorRegister(0x0a, 0x18);

        vxdSetSensorRegister(0xb, 0x00);
        vxdSetSensorRegister(0xc, 0x82);
        vxdSetSensorRegister(0xd, 0x03);
        vxdSetSensorRegister(0xe, 0x94);
        vxdSetSensorRegister(0xf, 0x05);
        vxdSetSensorRegister(0x10, 0x26);

        vxdSetSensorRegister(0xb0, 0x40);

        vxdSetSensorRegister(0x12, 0x2e);
        vxdSetSensorRegister(0x17, 0x14);
        vxdSetSensorRegister(0x18, 0x22);
        vxdSetSensorRegister(0x19, 0x0e);
        vxdSetSensorRegister(0x1a, 0x01);
        vxdSetSensorRegister(0x1b, 0x4B);
        vxdSetSensorRegister(0x1c, 0x07);
        vxdSetSensorRegister(0x1d, 0x10);
        vxdSetSensorRegister(0x1e, 0x88);
        vxdSetSensorRegister(0x1f, 0x78);
        vxdSetSensorRegister(0x20, 0x03);
        vxdSetSensorRegister(0x21, 0x40);
        vxdSetSensorRegister(0x22, 0xa0);

        vxdSetSensorRegister(0x24, 0x00);
        vxdSetSensorRegister(0x2d, 0x60);

        vxdSetSensorRegister(0x30, 0x01);
        vxdSetSensorRegister(0x31, 0x90);
        vxdSetSensorRegister(0x33, 0x06);
        vxdSetSensorRegister(0x34, 0x01);

        vxdSetSensorRegister(0x80, 0x17);
        vxdSetSensorRegister(0x84, 0x17);
        vxdSetSensorRegister(0x86, 0x02);
        vxdSetSensorRegister(0x89, 0x03);
        vxdSetSensorRegister(0x90, 0x01);
        vxdSetSensorRegister(0x95, 0x03);
        vxdSetSensorRegister(0x96, 0x84);
        vxdSetSensorRegister(0x97, 0x05);
        vxdSetSensorRegister(0x98, 0x14);

        vxdSetSensorRegister(0xfe, 0x03);
        vxdSetSensorRegister(0x43, 0x05);
        vxdSetSensorRegister(0x42, 0x14);

        vxdSetSensorRegister(0xfe, 0x02);
        vxdSetSensorRegister(0x90, 0x6c);
        vxdSetSensorRegister(0x91, 0x03);
        vxdSetSensorRegister(0x92, 0xcb);
        vxdSetSensorRegister(0x94, 0x33);
        vxdSetSensorRegister(0x95, 0x84);
        vxdSetSensorRegister(0x97, 0x65);
        vxdSetSensorRegister(0xa2, 0x11);

        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0xc6, 0x20);
        vxdSetSensorRegister(0xc7, 0x2b);
        vxdSetSensorRegister(0xfe, 0x02);
        vxdSetSensorRegister(0xd0, 0x40);
        vxdSetSensorRegister(0xd1, 0x50);
        vxdSetSensorRegister(0xd2, 0x50);
        vxdSetSensorRegister(0xd3, 0x3f);

        vxdSetSensorRegister(0xfe, 0x01);
        vxdSetSensorRegister(0xc2, 0x14);
        vxdSetSensorRegister(0xc3, 0x0d);
        vxdSetSensorRegister(0xc4, 0x0c);
        vxdSetSensorRegister(0xc8, 0x15);
        vxdSetSensorRegister(0xc9, 0x0d);
        vxdSetSensorRegister(0xca, 0x0a);
        vxdSetSensorRegister(0xbc, 0x24);
        vxdSetSensorRegister(0xbd, 0x10);
        vxdSetSensorRegister(0xbe, 0x0b);
        vxdSetSensorRegister(0xb6, 0x25);
        vxdSetSensorRegister(0xb7, 0x16);
        vxdSetSensorRegister(0xb8, 0x15);
        vxdSetSensorRegister(0xc5, 0x00);
        vxdSetSensorRegister(0xc6, 0x00);
        vxdSetSensorRegister(0xc7, 0x00);
        vxdSetSensorRegister(0xcb, 0x00);
        vxdSetSensorRegister(0xcc, 0x00);
        vxdSetSensorRegister(0xcd, 0x00);
        vxdSetSensorRegister(0xbf, 0x07);
        vxdSetSensorRegister(0xc0, 0x00);
        vxdSetSensorRegister(0xc1, 0x00);
        vxdSetSensorRegister(0xb9, 0x00);
        vxdSetSensorRegister(0xba, 0x00);
        vxdSetSensorRegister(0xbb, 0x00);
        vxdSetSensorRegister(0xaa, 0x01);
        vxdSetSensorRegister(0xab, 0x01);
        vxdSetSensorRegister(0xac, 0x00);
        vxdSetSensorRegister(0xad, 0x05);
        vxdSetSensorRegister(0xae, 0x06);
        vxdSetSensorRegister(0xaf, 0x0e);
        vxdSetSensorRegister(0xb0, 0x0b);
        vxdSetSensorRegister(0xb1, 0x07);
        vxdSetSensorRegister(0xb2, 0x06);
        vxdSetSensorRegister(0xb3, 0x17);
        vxdSetSensorRegister(0xb4, 0x0e);
        vxdSetSensorRegister(0xb5, 0x0e);
        vxdSetSensorRegister(0xd0, 0x09);
        vxdSetSensorRegister(0xd1, 0x00);
        vxdSetSensorRegister(0xd2, 0x00);
        vxdSetSensorRegister(0xd6, 0x08);
        vxdSetSensorRegister(0xd7, 0x00);
        vxdSetSensorRegister(0xd8, 0x00);
        vxdSetSensorRegister(0xd9, 0x00);
        vxdSetSensorRegister(0xda, 0x00);
        vxdSetSensorRegister(0xdb, 0x00);
        vxdSetSensorRegister(0xd3, 0x0a);
        vxdSetSensorRegister(0xd4, 0x00);
        vxdSetSensorRegister(0xd5, 0x00);
        vxdSetSensorRegister(0xa4, 0x00);
        vxdSetSensorRegister(0xa5, 0x00);
        vxdSetSensorRegister(0xa6, 0x77);
        vxdSetSensorRegister(0xa7, 0x77);
        vxdSetSensorRegister(0xa8, 0x77);
        vxdSetSensorRegister(0xa9, 0x77);
        vxdSetSensorRegister(0xa1, 0x80);
        vxdSetSensorRegister(0xa2, 0x80);
        vxdSetSensorRegister(0xfe, 0x01);
        vxdSetSensorRegister(0xdf, 0x0d);
        vxdSetSensorRegister(0xdc, 0x25);
        vxdSetSensorRegister(0xdd, 0x30);
        vxdSetSensorRegister(0xe0, 0x77);
        vxdSetSensorRegister(0xe1, 0x80);
        vxdSetSensorRegister(0xe2, 0x77);
        vxdSetSensorRegister(0xe3, 0x90);
        vxdSetSensorRegister(0xe6, 0x90);
        vxdSetSensorRegister(0xe7, 0xa0);
        vxdSetSensorRegister(0xe8, 0x90);
        vxdSetSensorRegister(0xe9, 0xa0);
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0xf2, 0x0f);
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0x05, 0x01);
        vxdSetSensorRegister(0x06, 0x18);

        return rec;
    }

    private long vxdInitSensorRegAC() {
        // Follows the same order and page writes as vxdInitSensorReg, with different values in
        // several registers and two more writes, to 0x07 and 0x08, at the end. Failures are
        // likewise absent from its return value.
        long rec = 0;

        vxdSetSensorRegister(0xfe, 0xf0);
        vxdSetSensorRegister(0xfe, 0xf0);
        vxdSetSensorRegister(0xfe, 0xf0);
        vxdSetSensorRegister(0xfc, 0x06);
        vxdSetSensorRegister(0xf7, 0x85);
        vxdSetSensorRegister(0xf8, 0x85);
        vxdSetSensorRegister(0xfa, 0x00);
        vxdSetSensorRegister(0xf9, 0xfe);
        vxdSetSensorRegister(0xfe, 0x00);

        vxdSetSensorRegister(0x03, 0x02);
        vxdSetSensorRegister(0x04, 0x44);
        vxdSetSensorRegister(0x09, 0x00);
        vxdSetSensorRegister(0x0a, 0x00);

        vxdSetSensorRegister(0xb, 0x00);
        vxdSetSensorRegister(0xc, 0x00);
        vxdSetSensorRegister(0xd, 0x04);
        vxdSetSensorRegister(0xe, 0xc0);
        vxdSetSensorRegister(0xf, 0x06);
        vxdSetSensorRegister(0x10, 0x52);

        vxdSetSensorRegister(0xb0, 0x40);

        vxdSetSensorRegister(0x12, 0x2e);
        vxdSetSensorRegister(0x17, 0x14);
        vxdSetSensorRegister(0x18, 0x22);
        vxdSetSensorRegister(0x19, 0x0e);
        vxdSetSensorRegister(0x1a, 0x01);
        vxdSetSensorRegister(0x1b, 0x4B);
        vxdSetSensorRegister(0x1c, 0x07);
        vxdSetSensorRegister(0x1d, 0x10);
        vxdSetSensorRegister(0x1e, 0x88);
        vxdSetSensorRegister(0x1f, 0x78);
        vxdSetSensorRegister(0x20, 0x03);
        vxdSetSensorRegister(0x21, 0x40);
        vxdSetSensorRegister(0x22, 0xa0);

        vxdSetSensorRegister(0x24, 0x00);
        vxdSetSensorRegister(0x2d, 0x60);

        vxdSetSensorRegister(0x30, 0x01);
        vxdSetSensorRegister(0x31, 0x90);
        vxdSetSensorRegister(0x33, 0x06);
        vxdSetSensorRegister(0x34, 0x01);

        vxdSetSensorRegister(0x80, 0x17);
        vxdSetSensorRegister(0x84, 0x17);
        vxdSetSensorRegister(0x86, 0x02);
        vxdSetSensorRegister(0x89, 0x03);
        vxdSetSensorRegister(0x90, 0x01);
        vxdSetSensorRegister(0x95, 0x04);
        vxdSetSensorRegister(0x96, 0xb0);
        vxdSetSensorRegister(0x97, 0x06);
        vxdSetSensorRegister(0x98, 0x40);

        vxdSetSensorRegister(0xfe, 0x03);
        vxdSetSensorRegister(0x43, 0x06);
        vxdSetSensorRegister(0x42, 0x40);

        vxdSetSensorRegister(0xfe, 0x02);
        vxdSetSensorRegister(0x90, 0x6c);
        vxdSetSensorRegister(0x91, 0x03);
        vxdSetSensorRegister(0x92, 0xcb);
        vxdSetSensorRegister(0x94, 0x33);
        vxdSetSensorRegister(0x95, 0x84);
        vxdSetSensorRegister(0x97, 0x65);
        vxdSetSensorRegister(0xa2, 0x11);

        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0xc6, 0x20);
        vxdSetSensorRegister(0xc7, 0x2b);
        vxdSetSensorRegister(0xfe, 0x02);
        vxdSetSensorRegister(0xd0, 0x40);
        vxdSetSensorRegister(0xd1, 0x50);
        vxdSetSensorRegister(0xd2, 0x50);
        vxdSetSensorRegister(0xd3, 0x40);

        vxdSetSensorRegister(0xfe, 0x01);
        vxdSetSensorRegister(0xc2, 0x14);
        vxdSetSensorRegister(0xc3, 0x0d);
        vxdSetSensorRegister(0xc4, 0x0c);
        vxdSetSensorRegister(0xc8, 0x15);
        vxdSetSensorRegister(0xc9, 0x0d);
        vxdSetSensorRegister(0xca, 0x0a);
        vxdSetSensorRegister(0xbc, 0x24);
        vxdSetSensorRegister(0xbd, 0x10);
        vxdSetSensorRegister(0xbe, 0x0b);
        vxdSetSensorRegister(0xb6, 0x25);
        vxdSetSensorRegister(0xb7, 0x16);
        vxdSetSensorRegister(0xb8, 0x15);
        vxdSetSensorRegister(0xc5, 0x00);
        vxdSetSensorRegister(0xc6, 0x00);
        vxdSetSensorRegister(0xc7, 0x00);
        vxdSetSensorRegister(0xcb, 0x00);
        vxdSetSensorRegister(0xcc, 0x00);
        vxdSetSensorRegister(0xcd, 0x00);
        vxdSetSensorRegister(0xbf, 0x07);
        vxdSetSensorRegister(0xc0, 0x00);
        vxdSetSensorRegister(0xc1, 0x00);
        vxdSetSensorRegister(0xb9, 0x00);
        vxdSetSensorRegister(0xba, 0x00);
        vxdSetSensorRegister(0xbb, 0x00);
        vxdSetSensorRegister(0xaa, 0x01);
        vxdSetSensorRegister(0xab, 0x01);
        vxdSetSensorRegister(0xac, 0x00);
        vxdSetSensorRegister(0xad, 0x05);
        vxdSetSensorRegister(0xae, 0x06);
        vxdSetSensorRegister(0xaf, 0x0e);
        vxdSetSensorRegister(0xb0, 0x0b);
        vxdSetSensorRegister(0xb1, 0x07);
        vxdSetSensorRegister(0xb2, 0x06);
        vxdSetSensorRegister(0xb3, 0x17);
        vxdSetSensorRegister(0xb4, 0x0e);
        vxdSetSensorRegister(0xb5, 0x0e);
        vxdSetSensorRegister(0xd0, 0x09);
        vxdSetSensorRegister(0xd1, 0x00);
        vxdSetSensorRegister(0xd2, 0x00);
        vxdSetSensorRegister(0xd6, 0x08);
        vxdSetSensorRegister(0xd7, 0x00);
        vxdSetSensorRegister(0xd8, 0x00);
        vxdSetSensorRegister(0xd9, 0x00);
        vxdSetSensorRegister(0xda, 0x00);
        vxdSetSensorRegister(0xdb, 0x00);
        vxdSetSensorRegister(0xd3, 0x0a);
        vxdSetSensorRegister(0xd4, 0x00);
        vxdSetSensorRegister(0xd5, 0x00);
        vxdSetSensorRegister(0xa4, 0x00);
        vxdSetSensorRegister(0xa5, 0x00);
        vxdSetSensorRegister(0xa6, 0x77);
        vxdSetSensorRegister(0xa7, 0x77);
        vxdSetSensorRegister(0xa8, 0x77);
        vxdSetSensorRegister(0xa9, 0x77);
        vxdSetSensorRegister(0xa1, 0x80);
        vxdSetSensorRegister(0xa2, 0x80);
        vxdSetSensorRegister(0xfe, 0x01);
        vxdSetSensorRegister(0xdf, 0x0d);
        vxdSetSensorRegister(0xdc, 0x25);
        vxdSetSensorRegister(0xdd, 0x30);
        vxdSetSensorRegister(0xe0, 0x77);
        vxdSetSensorRegister(0xe1, 0x80);
        vxdSetSensorRegister(0xe2, 0x77);
        vxdSetSensorRegister(0xe3, 0x90);
        vxdSetSensorRegister(0xe6, 0x90);
        vxdSetSensorRegister(0xe7, 0xa0);
        vxdSetSensorRegister(0xe8, 0x90);
        vxdSetSensorRegister(0xe9, 0xa0);
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0xf2, 0x0f);
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0x05, 0x02);
        vxdSetSensorRegister(0x06, 0x80);
        vxdSetSensorRegister(0x07, 0x00);
        vxdSetSensorRegister(0x08, 0x30);


        return rec;
    }

    public long vxdDumpFrame() {
        return 0;
    }

    private long vxdSetSensorRegister(int nRegAddr, int nRegVal) {

        // Writes one byte: the address goes as a short, and only the low eight bits of nRegVal are
        // sent. A failure stores and returns 51; success resets m_ErrorCode to 0, which hides any
        // earlier failure.
        byte[] byRegVal = {(byte) nRegVal};
        if(!m_au3826.SetSensorRegister((short) nRegAddr, (short) 1, byRegVal)) {
            m_ErrorCode = 51;
            return m_ErrorCode;
        }
        m_ErrorCode = 0;
        return m_ErrorCode;
    }

    private long vxdSetGlobalSaturation(byte gain) {

        byte[][] commandBuff;

        commandBuff = new byte[2][2];

        // Selects page 2 before writing the saturation to 0xd0 and leaves page 2 selected;
        // vxdSetExposure selects page 0 itself, so it does not depend on this. The loop stops at
        // the first failed write.
        commandBuff[0][0] = (byte) 0xfe;
        commandBuff[0][1] = (byte) 0x02;

        commandBuff[1][0] = (byte) 0xd0;
        commandBuff[1][1] = gain;

        long ret = 0;

        int tc = commandBuff.length;
        for (int i = 0; i < tc; i++) {
            ret = vxdSetSensorRegister(commandBuff[i][0], commandBuff[i][1]);
            if (ret != 0) {
                return ret;
            }
        }
        return ret;
    }

    private long vxdSetGainValue(int nGain) {
        return 0;
    }

    private long vxdSetGainValue(int nGain, boolean mode) {
        return 0;
    }

    private long vxdWriteIntgTime(byte[] uBuffer, int nBufSize, boolean bWrite) {
        m_ErrorCode = 0;
        return m_ErrorCode;
    }

    private long vxdReadIntgTime(byte[] uBuffer, int nBufSize) {
        return vxdWriteIntgTime(uBuffer, nBufSize, false);
    }

    private boolean vxdIsAPWBFConnected() {
        if (m_deviceIdInfo.dwPid == PID_U30_A) {
            return true;
        }
        return true;
    }

    private boolean vxdIsAPConnected() {
        // Like vxdIsAPWBFConnected, returns true for every dwPid, so each caller takes its
        // connected branch.
        if (m_deviceIdInfo.dwPid == PID_U30_A) {
            return true;
        }
        return true;
    }

    private long vxdReadData(byte[] pBuffer, long dwBufSize, boolean bModifyImage) {
        long ret = 0;

        // A null buffer gives 3, and a failed ReadFrame gives 53, which captureImage turns into
        // 52.
        if (pBuffer == null) {
            ret = 3;
            return ret;
        }
        if(!m_au3826.ReadFrame(pBuffer)){
            ret = 53;
        }
        return ret;


    }

    private long vxdCheckLiveFinger(boolean[] bLive) {
        byte[] statusBuf = new byte[1];

        // A failed read returns 51 and leaves bLive and m_ErrorCode untouched. Status 0 reports a
        // finger and 1 reports none, while any other byte leaves bLive[0] as the caller set it;
        // bLive must not be null once the read succeeds.
        if(!m_au3826.TouchStatusRead(statusBuf)){
            return 51;
        }
        if(statusBuf[0] == 0) {
            bLive[0] = true;
        }else if(statusBuf[0] == 1){
            bLive[0] = false;
        }

        SGLog.d(TAG, "CheckLiveFinger detected=" + bLive[0]);
        m_ErrorCode = 0;
        return 0;
    }

    public long vxdWriteLedData(byte[] uBuffer, boolean bWrite) {

        long ret = 0;

        // Reads or writes the MAP_LEN_LED_VALUES (4) bytes at MAP_ADDR_LED_DATA; either direction
        // fails with 51.
        if(bWrite){
            if(!m_au3826.EEPROMWrite((short)MAP_ADDR_LED_DATA,(short)MAP_LEN_LED_VALUES,uBuffer)) {
               ret= 51;
           }

        }else{
            if(!m_au3826.EEPROMRead((short)MAP_ADDR_LED_DATA,(short)MAP_LEN_LED_VALUES,uBuffer)){
                ret= 51;
            }
        }

        return ret;
    }

    @Override
    public long WriteFWData(byte[] uBuffer, int nBufSize, boolean bWrite) {
        return vxdWriteFWData(0, uBuffer, nBufSize, bWrite);
    }

    @Override
    public long WriteFWData(int nAddr, byte[] uBuffer, int nBufSize, boolean bWrite) {
        return vxdWriteFWData(nAddr, uBuffer, nBufSize, bWrite);
    }

    public long vxdWriteFWData(int nAddr, byte[] uBuffer, int nBufSize, boolean bWrite) {

        long ret = 0;
        SGLog.d("Fdu09aISensor", "Enter vxdWriteFWData() iswrite=" + bWrite);
        SGLog.d("Fdu09aISensor", "Enter vxdWriteFWData() length=" + nBufSize);

        // nAddr is an offset into the user area starting at 9518, so offset 10 goes to EEPROM
        // address 9528. Address and length are sent as shorts, and the result is also stored in
        // m_ErrorCode.
        short wTemp = (short) MAP_ADDR_USER_SPACE;
        nAddr = +wTemp + nAddr;
        SGLog.d("Fdu09aISensor", "Enter vxdWriteFWData() address=" + nAddr);
        if (bWrite) {
            if(!m_au3826.EEPROMWrite((short)nAddr, (short)nBufSize,uBuffer))
                ret = 51;
        } else {
            if(!m_au3826.EEPROMRead((short)nAddr, (short)nBufSize,uBuffer))
                ret = 51;
        }
        m_ErrorCode = ret;
        return ret;
    }

    private long vxdSetLedOn(boolean bOn) {
        // Does nothing before a device handle exists, and returns 0 either way.
        if (m_au3826 != null) {
            if (bOn)
                m_au3826.LedOn();
            else
                m_au3826.LedOff();
        }
        return 0;
    }


    private long vxdReset() {
        // A failed reset returns 2; InitSensorReg does not check it.
        if (!m_au3826.SetSensorResetInit()) {
            return 2;
        }
        return 0;
    }

    private long vxdSetExposure(long lValue, boolean bP2H) {
        int exposureValue;
        exposureValue = (int) lValue;
        long ret = 0;
        // The exposure is split over two registers: bits 8..12 go to 0x03 and bits 0..7 to 0x04.
        // Example: 1200 = 0x4B0 writes 0x04 and 0xB0, while values above 8191 lose their upper
        // bits. The first failed write stops the sequence and returns its code.
        ret = vxdSetSensorRegister(0xfe, 0); // page 0 set
        if (ret != 0) return ret;

        ret = vxdSetSensorRegister(0x03, (exposureValue >> 8) & 0x1F);
        if (ret != 0) return ret;

        ret = vxdSetSensorRegister(0x04, exposureValue & 0xFF);
        return ret;
    }

    private long vxdSetExposure(long lValue) {
        return vxdSetExposure(lValue, true);
    }

    private long vxdWriteSerialNum(byte[] uBuffer, boolean bWrite) {
        short wTemp = (short) MAP_ADDR_SERIALNUMBER;
        int num = MAP_LEN_SERIALNUMBER;
        int i = 0;
        // The EEPROM field is 30 bytes, with one serial character in every even byte. A write puts
        // uBuffer[0..14] at the even positions and zeros at the odd ones; a read copies the even
        // bytes back to uBuffer[0..14]. The copy happens before bSuccess is checked, so a failed
        // read still overwrites uBuffer and returns 51.
        byte[] uTempBuf = new byte[num];
        boolean bSuccess;

        if (bWrite) {
            for (i = 0; i < SN_LEN; i++) {
                uTempBuf[2 * i] = uBuffer[i];
            }

            bSuccess = m_au3826.EEPROMWrite(wTemp,(short)num,uTempBuf);

        } else {

            bSuccess = m_au3826.EEPROMRead(wTemp,(short)num,uTempBuf);

            for (i = 0; i < SN_LEN; i++) {
                uBuffer[i] = uTempBuf[2 * i];
            }
        }
        if (!bSuccess)
            return 51;

        return 0;
    }

    public long vxdReadFirmware(byte[] byTempBuf) {

        // A failed firmware read returns 51.
        if(!m_au3826.ReadFirmware(byTempBuf)){
            return 51;
        }
        return 0;
    }

    private int XPOS_ON_CMOS(int nRx, int nRw, int nDumpPixelWidth) {
        // The x position is nRx plus nDumpPixelWidth; the 0 and 0 that InitSensorReg passes give
        // 0.
        return nRx + nDumpPixelWidth;
    }

    private int YPOS_ON_CMOS(int nRy, int nRh, int nSSR) {
        // Measures y from the opposite edge as 1200 - (nRy + nRh) + nSSR. The defaults 0, 1200 and
        // 0 give 0, while y 100 with height 500 would give 600.
        return (IMAGE_HEIGHT_ON_CMOS_DEFAULT - (nRy + nRh) + nSSR);
    }

    void RetrieveConfig() {

    }

    public void SetFrameWindowPos(int nX, int nY,
                                  int nWidth, int nHeight) {
        SetWindowRegister(nX, nY, nWidth, nHeight);
        // A frame is dumped after each window change.
        dumpFrame();
    }

    void SetWindowRegister(int nX, int nY, int nWidth, int nHeight) {

        SGLog.d(TAG, "SetWindowRegister() x=" + nX + ",y=" + nY + ",width=" + nWidth + ",height=" + nHeight);

        vxdIsAPConnected();
        vxdIsAPConnected();
    }

    private long vxdCloseUSB() {
        long nErrorCode = 0;

        // The loop body runs once. The device is closed only if a handle exists and reports open,
        // but nInstance is reset to -1 in every case and 0 is returned.
        do {
            if (m_au3826 != null && m_au3826.isOpened()) {
                m_au3826.closeUSB();
            }
            m_deviceIdInfo.nInstance = -1;
        } while (false);

        return nErrorCode;
    }

    /**
     * nInstance is not used. Any exception, including a missing USB interface, is logged and
     * returns 2. Each call creates a new ValdaTorDevice and assigns it to m_au3826.
     */
    private long vxdOpenUSB(long nInstance) {
        long nErrorCode = 0;

        try {
            log = new SGLog();
            m_au3826 = new ValdaTorDevice(getSGUsbInterface().getDevice(), getApplicationContext(), log);
            m_au3826.openCamera(false);
        } catch (Exception e) {
            SGLog.e(TAG, e.toString());
            return 2;
        }
        return nErrorCode;
    }

    @Override
    public long getFirmwareSHA256Hash(byte[] hashdata) {
        return 4;
    }

    /**
     * Takes the firmware data buffer followed by the frame geometry, in the order of the fields of
     * FP_IMAGE_INFO.
     */
    private native long jniInitDevice(byte[] fwBuffer, int nYFix,
                                      long dwDPI, int dwContrast, int dwBrightness, long dwExposure,
                                      int dwGain, long dwFrameX, long dwFrameY, int dwFrameBufferSize,
                                      int dwFrameWidth, int dwFrameHeight, int dwImageBufferSize,
                                      int dwImageWidth, int dwImageHeight, int nBackgroundImageMean,
                                      int nExposureSaturated);

    private native long jniIsensor_Terminate();

    private native long jniSetExposure(long exposureTime, long EnableECO);

    /**
     * Fills brightnessValues for brightness 0..100; SetBrightnessTable passes the capture speed in
     * the nIntegrationTime slot, followed by the firmware minimum background gray and exposure
     * time.
     */
    private native boolean jniBrightnessUtilGetBrightnessTable(int nDeviceModel, int nCmosType,
                                                               int nIntegrationTime, int minBkImgMinThreshold,
                                                               int exposureTime, int[] brightnessValues);

    private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);

    private native long jniDoModify(byte[] SrcImg, byte[] DestImg);

    private native int IprocUtilCheckImageQuality2(int nWidth, int nHeight, byte[] image);

    private native void IprocUtilUnsharpMask(int nWidth, int nHeight, byte[] image);

    private native void IprocUtilRotateRight180(byte[] b, int w, int h, byte[] byTemp);

    private native int IprocUtilUpsideDown(int nWidth, int nHeight, byte[] pImageBay);

    private native void BlcPixelCompensation(byte[] src, int width, int height, long target);

    private native void Bayer2GrayConvertGreen(int x, int y, byte[] image);

    private native void Bayer2GrayConvertGreenEx(int x, int y, byte[] image);

    private void SetFeatures(Fdu09aFwData.FW_DATA fwData) {
    }

    private void DumpFile(String fileName, byte[] destBuf) {

    }

    private long ReadImage(byte[] frameBuffer, boolean bModify, boolean bQuality) {
        // The read always targets m_imageInfo.frameBuffer. After the upside-down flip, the
        // frameBuffer argument receives either a copy or, when bQuality is true, jniDoModify's
        // output. Nothing is copied on a failed read, and a null argument skips the copy.
        long ret = 0;

        ret = ReadImageData(m_imageInfo.frameBuffer,
                m_imageInfo.dwFrameSize, bModify);
        if (ret == 0) {

            IprocUtilUpsideDown(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);

            if (frameBuffer != null) {
                if (bQuality) {

                    jniDoModify(m_imageInfo.frameBuffer, frameBuffer);
                } else {
                    for (int i = 0; i < m_imageInfo.dwFrameSize; i++) {
                        frameBuffer[i] = m_imageInfo.frameBuffer[i];
                    }
                }
            }
        }
        return ret;
    }

    private long ReadImageData(byte[] destBuf, long nSize, boolean bModifyImage) {
        long ret;

        // The LED is on only for the read and is switched off afterwards even when the read fails.
        setLedOnEx(true);

        if (vxdIsAPConnected()) {
            if (m_curBrightness != m_prevBrightness) {
                m_prevBrightness = m_curBrightness;
            }
            // The whole 1600 x 1200 frame is read, and the window is copied out even if the read
            // failed; the error in ret then skips the pixel conversion and is returned.
            ret = vxdReadData(m_fullframeBuffer, GC2145_FRAME_WIDTH * GC2145_FRAME_HEIGHT, bModifyImage);

            // copy the frame window out of the full sensor frame
            for (int j = (int) m_imageInfo.dwFrameY; j < ((int) m_imageInfo.dwFrameY + m_imageInfo.dwFrameHeight); j++) {
                // Row j starts at j*GC2145_FRAME_WIDTH + dwFrameX in the full frame and lands at
                // (j - dwFrameY)*dwFrameWidth in destBuf. Example: X=100, Y=200, W=400, H=500
                // reads source bytes 320100..1118899 and fills destBuf 0..199999. The window must
                // keep X+W at or below 1600, Y+H at or below 1200, and W*H within destBuf, or the
                // copy throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < m_imageInfo.dwFrameWidth; i++) {
                    destBuf[(j - (int) m_imageInfo.dwFrameY) * m_imageInfo.dwFrameWidth + i] =
                            m_fullframeBuffer[(j)*GC2145_FRAME_WIDTH + (int)m_imageInfo.dwFrameX + i];
                }
            }
        } else {
            ret = vxdReadData(destBuf, nSize, bModifyImage);
        }

        // Turn LED off
        setLedOnEx(false);

        // The native conversion runs in place on the cropped window in destBuf, using the Ex
        // variant on the connected branch.
        if (ret == 0) {
            if (vxdIsAPConnected())
                Bayer2GrayConvertGreenEx(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, destBuf);
            else
                Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, destBuf);
        }
        return ret;
    }

    private long InitSensorReg() {
        long result;

        // Only PID_U30 gets the full register sequence and its result. PID_U30_A gets a sensor
        // reset whose result is dropped, and any other id goes straight on with 0.
        if (m_deviceIdInfo.dwPid == PID_U30) {
            result = vxdInitSensorReg();
        } else {
            if (m_deviceIdInfo.dwPid == PID_U30_A) {
                vxdReset();
            }
            result = 0;
        }

        // The default window computes to x 0, y 0, 1600 x 1200. SetFrameWindowPos does not change
        // m_imageInfo, whose frame fields change only in SetFrameWindow.
        SetFrameWindowPos(XPOS_ON_CMOS(IMAGE_X_ON_CMOS_DEFAULT, IMAGE_WIDTH_ON_CMOS_DEFAULT, 0),
                YPOS_ON_CMOS(IMAGE_Y_ON_CMOS_DEFAULT, IMAGE_HEIGHT_ON_CMOS_DEFAULT, 0),
                IMAGE_WIDTH_ON_CMOS_DEFAULT, IMAGE_HEIGHT_ON_CMOS_DEFAULT);

        return result;
    }

    private class DEVICE_ID_INFO {
        /**
         * Identity of the opened device: openDevice fills the version, vendor id and product id
         * after a successful open, and dwPid then selects the InitSensorReg branch.
         */
        byte[] szSerialNum = new byte[16];
        int nInstance;
        long dwVid;
        long dwPid;
        long dwFwVersion;
    }
}
