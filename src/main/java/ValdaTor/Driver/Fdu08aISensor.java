/*
 * Drives a USB fingerprint reader through a ValdaTorDevice handle and a native helper library, and
 * turns sensor frames into grey images. The constructor creates the native side and allocates the
 * image buffers. openDevice then opens USB, checks the product ID and runs initDevice, which
 * resets the sensor, reads firmware data, builds the brightness and gain tables and creates the
 * fake-detection and smart-capture helpers. Capture calls read a full frame, copy the window's
 * rows out of it and convert it in place, while brightness calls map a step from 0 to 100 through
 * the brightness table to an exposure written to sensor registers. Most methods share m_imageInfo
 * as the current geometry and tuning state and report long error codes, often also kept in
 * m_ErrorCode. close releases the device, the buffers and the native side.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.melrizo.alcamsdk.ValdaTorDevice;

/**
 * One instance serves one reader. The USB handle and the firmware data are recreated on each
 * openDevice, while the smart-capture helper is built once and kept until close.
 */
public class Fdu08aISensor extends ISensor {

    private static final String TAG = "ValdaTor.Driver.Fdu08aISensor";

    private static final int I2C_DEVID_SENSOR = 0x37;
    private static final int I2C_ADDRMODE_BYTE = 0;
    private static final int I2C_ADDRMODE_WORD = 1;

    //
    private static final int GC2145_I2C_DEVID_SENSOR = 0x37;

    private static final int FAP20_ARRAY_SIZE = 10240;
    private static final int FAP20_BACKGROUND_IMAGE_WIDTH = 150;
    private static final int FAP20_BACKGROUND_IMAGE_HEIGHT = 100;
    /**
     * Output image size handed to setImageInfo by the constructor: 300 × 400 = 120000 bytes for
     * each image-sized buffer.
     */
    public static final int FAP20_IMAGE_WIDTH = 300;
    public static final int FAP20_IMAGE_HEIGHT = 400;
    //
    private static final int GC2145_ARRAY_SIZE = 10240;
    private static final int GC2145_ARRAY_SIZE_16K = 16384;
    private static final int GC2145_ARRAY_SIZE_32K = 32768;
    //
    private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
    //
    private static final int MAX_DEVS = 10;    // maximum device support
    private static final int BACKGROUND_IMAGE_WIDTH = 150;
    private static final int BACKGROUND_IMAGE_HEIGHT = 100;

    private static final int IMAGE_WIDTH_ON_CMOS_DEFAULT = 1500;
    private static final int IMAGE_HEIGHT_ON_CMOS_DEFAULT = 1200;
    private static final int IMAGE_X_ON_CMOS_DEFAULT = 100;
    private static final int IMAGE_Y_ON_CMOS_DEFAULT = 200;

    private static final int SEEPROM_ADDR_IMG_COORD_ADDR = 0x1C04;

    private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;
    private static final int GC2145_IMAGE_WIDTH = 300;
    private static final int GC2145_IMAGE_HEIGHT = 400;
    /**
     * Size of the full frame read on every capture and the row stride used when the window is
     * copied out of it. It is also the default window size in InitSensorReg.
     */
    private static final int GC2145_FRAME_WIDTH = 1400;
    private static final int GC2145_FRAME_HEIGHT = 1000;

    private static final int GC2145_START_X = 0;
    private static final int GC2145_START_Y = 0;

    // Gain Adjust register
    private static final int GA_HDS_H = 0x41;
    private static final int GA_HDS_L = 0x42;
    private static final int GA_HDW_H = 0x43;
    private static final int GA_HDW_L = 0x44;
    private static final int GA_VDS_H = 0x45;
    private static final int GA_VDS_L = 0x46;
    private static final int GA_VDH_H = 0x47;
    private static final int GA_VDH_L = 0x48;

    private static final int I2C_EXPO_H = 0x30;
    private static final int I2C_EXPO_L = 0x31;

    private static final int GC2145_MAX_IMAGE_WIDTH = 1600;
    private static final int GC2145_MAX_IMAGE_HEIGHT = 1200;
    //
    private static final int NUM_INTGTIME = 20;
    //
    private static final int HEIGHT_IMAGE_TUNING = 1000;
    private static final int WIDTH_IMAGE_TUNING = 1400;
    //
    private static final int MAX_EXPOSURE_TIME = 1200;
    private static final int MAX_GAIN = 208;
    private static final int MIN_GAIN = 64;
    /**
     * Highest brightness step. The brightness tables hold MAX_BRIGHTNESS + 1 = 101 entries,
     * indexed 0 to 100.
     */
    private static final int MAX_BRIGHTNESS = 100;
    private static final int MAX_GAIN_8 = 0x46;
    /**
     * Steps 0 to 10 take their exposure straight from a table in setExposureEx, and they share
     * slot 11's gain in SetGainTable.
     */
    private static final int MAX_DARK_BRIGHTNESS = 10;

    /**
     * Base that vxdWriteFWData adds to every offset, so offset 0 reaches EEPROM address 0x2500.
     */
    private static final int MAP_ADDR_USER_SPACE = 0x2500;
    private static final int MAP_LEN_SERIALNUMBER = 30; // 0x1E
    private static final int MAP_ADDR_SERIALNUMBER = 0x7E9E;
    private static final int MAP_ADDR_LED_VALUES = 0x7EBC;
    /**
     * The serial field spans MAP_LEN_SERIALNUMBER = 30 bytes but carries 15 characters, one in
     * each even byte. See vxdWriteSerialNum.
     */
    private static final int SN_LEN = 15;

    private static final int SEEPROM_ADDR_LED = 0x1FF0;

    /**
     * Length of m_byGains. It is shorter than the 101-entry brightness tables, so only steps 0 to
     * 79 have a gain slot.
     */
    private static final int MAX_GAIN_TABLE = 80;

    private static final int PID_U20_AP_ALCOR = 0x2360;    //u20_ap

    /**
     * Exposure cap in setExposureEx and the gain-step threshold in SetGainTable on the path where
     * vxdIsAPWBFConnected is true.
     */
    private static final int MAX_EXPOSURE_TIME_U20AP_GC2145 = 1760;
    private static final int MAX_EXPOSURE_TIME_GC2145 = 3100;
    private static final int SRC_WIDTH = 1400;
    private static final int SRC_HEIGHT = 1000;
    /**
     * Starting gain. SetGainTable also uses it as the top slot of the table, and
     * CreateSmartCaptureObj as the lowest firmware gain it accepts.
     */
    private static final int DEFAULT_GAIN = 0x40;
    /**
     * 0x32 is step 50, the middle of the range. initBrightness writes this step's exposure for any
     * lower brightness.
     */
    private static final int DEFAULT_BRIGHTNESS = 0x32;
    private static final int DEFAULT_CONTRAST = 0;
    /**
     * Saturation restored for dark steps and for steps at or above the valid index.
     * AdjustGlobalSaturation scales from here up to MAX_GLOBAL_SATURATION.
     */
    private static final byte DEFAULT_GLOBAL_SATURATION = 0x40;
    private static final int MAX_GLOBAL_SATURATION = 208;
    private static final int MAX_IMAGE_WIDTH = 1600;
    private static final int MAX_IMAGE_HEIGHT = 1200;
    private static final int MAX_GET_IMAGE_EX_WIDTH = 1400;
    private static final int MAX_GET_IMAGE_EX_HEIGHT = 1000;
    /**
     * Result of the native create call that the constructor makes through Open.
     */
    public long jniLoadStatus;
    boolean m_bNexIdEnabled;
    //for back-led control
    byte[] m_byBackLedValues;
    //for brightness control
    private int[] m_dwBrightnesses;
    /**
     * Same steps as m_dwBrightnesses with each exposure doubled. setExposureEx reads it for dark
     * steps when vxdIsAPWBFConnected is false.
     */
    private int[] m_dwBrightnessesEx;
    //for gain control
    byte[] m_byGains;
    NexLiveFingerDetector m_nlfdEngine;
    //for firmware
    Fdu08aFwData m_pFwData;
    /**
     * Last brightness step that ReadImageData saw. It is updated when m_curBrightness differs.
     */
    int m_prevBrightness;
    //for debug
    boolean m_nLiveFingerLogEnable;
    /**
     * Step last passed to setBrightnessEx. setExposureEx reads it to choose the dark-step path, so
     * it has to be set before that call.
     */
    int m_curBrightness;
    private SGLog log;
    /**
     * Created in vxdOpenUSB. Every vxd hardware call dereferences it, so those calls need a prior
     * successful openDevice.
     */
    private ValdaTorDevice m_au3826;
    /**
     * Current frame and image geometry, tuning values and buffers. Nearly every capture and
     * exposure path reads it, and close sets it to null.
     */
    private Fdu08aISensor.FP_IMAGE_INFO m_imageInfo;
    DeviceInfoParam m_deviceInfo2;
    //
    private DEVICE_ID_INFO m_deviceIdInfo;
    private boolean m_bModifyImage;
    private boolean m_bBlendImage;
    private boolean m_bIsFinger;
    // full frame buffer
    byte[] m_fullframeBuffer;
    //
    private int m_nDeviceModel;
    private int m_nCmosType;
    /**
     * Capture speed chosen by SetBrightnessTable: 60 once the default exposure is written,
     * otherwise 0.
     */
    private long m_dwSpeedOfCapture;
    //
    private FakeDetectFdu08a m_pFakeDetector;
    private SmartCapture4Fdu08a m_pSmartCapture;
    /**
     * Level 0 makes IsFingerOn report a finger without reading the touch chip.
     * SetFakeDetectionLevel keeps the value at 9 or below.
     */
    private int m_nFakeDetectionLevel;
    private boolean m_bTurnOnIRLed;
    private boolean m_bUseSmartCapture;
    //
    private boolean m_bGainControl;
    SmartCapture4Fdu08a.SMART_CAPTURE3_DETAIL m_pSc3Details;
    /**
     * Raised to the firmware gain when that gain is at least 0x40. Together with m_nMaxGain it
     * sets the span of the linear gain table.
     */
    private int m_nMinGain;
    private int m_nMaxGain;
    private boolean m_bSharpness;
    private boolean m_bSpoofReject;

    /**
     * Stores the context before Fdu08aISensorConstructor runs, because later USB and firmware code
     * reads it back through getApplicationContext.
     */
    public Fdu08aISensor(Context applicationContext) {
        setApplicationContext(applicationContext);
        Fdu08aISensorConstructor();
    }

    static {
        // Loaded when the class initialises, before the constructor makes its first native call.
        System.loadLibrary("jnisgfdu08a");
    }

    /**
     * Creates the native side first, then resets every member, then overrides the model and CMOS
     * type and installs the default image geometry.
     */
    public void Fdu08aISensorConstructor() {
        jniLoadStatus = Open();
        // empty members
        initMembers();
        //
        m_nDeviceModel = 17;
        // Set after initMembers, which writes 0 to m_nCmosType. SetBrightnessTable and the fake
        // detector therefore receive 17 and 6.
        m_nCmosType = 6;

        //
        // init image info.
        FP_IMAGE_INFO imageInfo = new FP_IMAGE_INFO();
        // Fields left unset here (nYFix, dwExposure, frame position, background mean and the
        // saturation flag) stay 0 when setImageInfo copies them.
        imageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        imageInfo.dwContrast = DEFAULT_CONTRAST;
        imageInfo.dwGain = DEFAULT_GAIN;
        imageInfo.dwDPI = 500;
        imageInfo.frameBuffer = null;
        imageInfo.imageBuffer = null;
        imageInfo.dwFrameWidth = SRC_WIDTH;
        imageInfo.dwFrameHeight = SRC_HEIGHT;
        //
        imageInfo.dwImageWidth = FAP20_IMAGE_WIDTH;
        imageInfo.dwImageHeight = FAP20_IMAGE_HEIGHT;
        // Allocates two image-sized buffers of 300 × 400 = 120000 bytes and a frame buffer of 1400
        // × 1000 = 1400000 bytes.
        setImageInfo(imageInfo);
        //
        m_UseSensor_LED = true;
        m_bNexIdEnabled = false;
        m_nLiveFingerLogEnable = false;
    }

    public long Open() {
        return jniIsensor_Create();
    }

    @Override
    public long close() {
        // Order matters here. closeDevice still needs the USB interface and m_au3826, and the
        // native terminate runs last, after the Java buffers are dropped. m_imageInfo is null
        // afterwards, so methods that read it fail on this instance.
        closeDevice();
        // clear data in member
        clearImageInfo();
        releaseMembers();
        return jniIsensor_Terminate();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

// ************ Private member functions ************

    private void initMembers() {
        // Initialize m_deviceIdInfo
        m_deviceIdInfo = new DEVICE_ID_INFO();
        // -1 marks that no driver instance is held. vxdCloseUSB writes it back on every close.
        m_deviceIdInfo.nInstance = -1;
        // Initialize m_ImageInfo
        m_imageInfo = new FP_IMAGE_INFO();
        // initialize device info param
        m_deviceInfo2 = new DeviceInfoParam();
        // initialize backLed values
        m_byBackLedValues = new byte[4];
        for (int i = 0; i < 4; i++)
            m_byBackLedValues[i] = 0;
        // initialize the brightness
        m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
        for (int i = 0; i < MAX_BRIGHTNESS + 1; i++)
            m_dwBrightnesses[i] = 0;
        //
        m_dwBrightnessesEx = new int[MAX_BRIGHTNESS + 1];
        for (int i = 0; i < MAX_BRIGHTNESS + 1; i++)
            m_dwBrightnessesEx[i] = 0;
        // initialize the gains
        m_byGains = new byte[MAX_GAIN_TABLE];
        //for modify image data
        m_bModifyImage = true;
        m_bBlendImage = true;
        m_bIsFinger = false;
        //
        m_fullframeBuffer = new byte[GC2145_FRAME_WIDTH * GC2145_FRAME_HEIGHT + 1];
        //
        m_nDeviceModel = 17;
        // Reset to 0 here. The constructor sets 6 after this call.
        m_nCmosType = 0;
        //
        m_dwSpeedOfCapture = 0;
        //
        m_pFakeDetector = new FakeDetectFdu08a();
        m_pSmartCapture = null;
        // Default level 1 reads the touch chip in IsFingerOn. With m_bUseSmartCapture true,
        // getImage and getLiveImageEx ask smart capture for its best image.
        m_nFakeDetectionLevel = 1;
        m_bTurnOnIRLed = false;
        m_bUseSmartCapture = true;
        //
        m_ErrorCode = 0;
        //
        m_pFwData = null;
        //
        m_bGainControl = true;
        // The linear gain table spans these limits: 64 to 208 unless firmware raises the minimum.
        m_nMinGain = MIN_GAIN;
        m_nMaxGain = MAX_GAIN;
        //
        m_bSharpness = true;
        //
        m_pSc3Details = null;
        m_bSpoofReject = false;
        //
        m_curBrightness = 0;
        m_prevBrightness = 0;
    }

    /**
     * Closes the smart-capture helper before the fake detector it was built with, then drops the
     * references.
     */
    private void releaseMembers() {
        // clear memory
        m_deviceIdInfo = null;
        m_imageInfo = null;
        m_deviceInfo2 = null;
        m_byBackLedValues = null;
        m_dwBrightnesses = null;
        m_byGains = null;
        //
        if (m_pSmartCapture != null)
            m_pSmartCapture.close();
        m_pSmartCapture = null;
        //
        if (m_pFakeDetector != null)
            m_pFakeDetector.close();
        m_pFakeDetector = null;
        //
        System.gc();  // call the garbage collector
    }

    /**
     * Copies the scalar fields into m_imageInfo, then recomputes both sizes from width × height.
     * Any incoming dwImageSize and dwFrameSize are overwritten, and fresh buffers replace old
     * ones. A null argument returns 3 and changes nothing. m_imageInfo has to exist already, as
     * initMembers ensures.
     */
    private long setImageInfo(FP_IMAGE_INFO pImageInfo) {
        long ec = 0;

        if (pImageInfo == null)
            ec = 3;
        else {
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
            //
            int image_size = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
            m_imageInfo.dwImageSize = image_size;
            m_imageInfo.imageBuffer = new byte[image_size];

            // set background image buffers
            m_imageInfo.backgroundImage = new byte[image_size];

            // set frame buffer size
            int fs = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
            m_imageInfo.dwFrameSize = fs;
            m_imageInfo.frameBuffer = new byte[fs];
        }

        return ec;
    }

    /**
     * Drops only the buffers. The geometry and tuning fields keep their values.
     */
    private void clearImageInfo() {
        if (m_imageInfo != null) {
            m_imageInfo.backgroundImage = null;
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }
        System.gc();
    }

    /**
     * Records and returns 61, the same code openDevice gives for a product ID it does not accept.
     */
    private long NotSupported() {
        // Set error code
        m_ErrorCode = 61;
        return 61;
    }

    /**
     * Runs the open-time sequence, with each later step gated on the previous code: sensor reset
     * and default window, device info (which supplies the serial), firmware read, native init,
     * frame window from firmware, tables and helpers, window write, then brightness and gain.
     * Later steps read what earlier ones stored, so the order can't be changed freely.
     */
    private long initDevice() {
        long ec = 0;

        // reset sensor
        ec = InitSensorReg();
        // sensor register script: {register, value}
        byte[][] byScript = new byte[5][2];
        byScript[0][0] = (byte) 0xfe;
        byScript[0][1] = 0x0;
        byScript[1][0] = 0x08;
        byScript[1][1] = 0x20;
        byScript[2][0] = (byte) 0xf7;
        byScript[2][1] = 0x1d;
        byScript[3][0] = (byte) 0xf8;
        byScript[3][1] = (byte) 0x82;
        byScript[4][0] = (byte) 0xfa;
        byScript[4][1] = 0x30;
        //
        boolean bApWbfConnected = vxdIsAPWBFConnected();
        if (!bApWbfConnected) {
            if (m_deviceIdInfo.dwFwVersion == 0x1000) {
                vxdSetSensorRegister(byScript[0][0], byScript[0][1]);
                vxdSetSensorRegister(byScript[1][0], byScript[1][1]);
            } else if (m_deviceIdInfo.dwFwVersion >= 0x1001) {
                for (byte i = 0; i < byScript.length; i++)
                    vxdSetSensorRegister(byScript[i][0], byScript[i][1]);
            }
        }
        //
        if (ec == 0) {
            //get information about device
            getDeviceInfo(m_deviceInfo2);
        }
        //
        if (ec == 0) {
            // A failed read ends the initialisation with its error code.
            ec = ReadFirmwareData();
            //
            if (ec == 0)
                ec = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(),
                    m_imageInfo.nYFix,
                    m_imageInfo.dwDPI,
                    m_imageInfo.dwContrast,
                    m_imageInfo.dwBrightness,
                    m_imageInfo.dwExposure,
                    m_imageInfo.dwGain,
                    m_imageInfo.dwFrameX,
                    m_imageInfo.dwFrameY,
                    m_imageInfo.dwFrameSize,
                    m_imageInfo.dwFrameWidth,
                    m_imageInfo.dwFrameHeight,
                    m_imageInfo.dwImageSize,
                    m_imageInfo.dwImageWidth,
                    m_imageInfo.dwImageHeight,
                    m_imageInfo.nBackgroundImageMean,
                    m_imageInfo.nExposureSaturated
            );
            //
            if (ec == 0) {
                // SetFrameWindow replaces frame position and size with the firmware window but
                // keeps the frameBuffer allocated by setImageInfo (1400000 bytes). The firmware
                // window must fit inside that buffer.
                SetFrameWindow(m_pFwData.GetFwData());
                //
                SetFeatures(m_pFwData.GetFwData());
            }
        }
        //Create SmartCaptureObj
        //
        if (ec == 0)
            ec = CreateSmartCaptureObj();
        //
        if (ec == 0)
            ec = InitDeviceEx();
        //
        if (ec == 0)
            RetrieveConfig();
        //
        if (ec == 0)
            initBrightness();
        //
        return ec;
    }

    /**
     * setBrightnessEx first applies the real step, which also sets m_curBrightness. The direct
     * vxdSetExposure write comes last and wins, so the sensor ends at the table time chosen here.
     * dwBrightness stays as it was because bIrLedOn is false.
     */
    private long initBrightness() {
        // get exposure time from the current brightness value
        int value = m_imageInfo.dwBrightness;
        long dwIntTime = 0;

        // Steps below 50 use step 50's exposure. For brightness 30, setBrightnessEx writes step
        // 30's clamped time, then this value of m_dwBrightnesses[50] overwrites it.
        if (value < DEFAULT_BRIGHTNESS)
            dwIntTime = m_dwBrightnesses[DEFAULT_BRIGHTNESS];
        else
            dwIntTime = m_dwBrightnesses[value];
        // get current gain value
        int dwGain = m_imageInfo.dwGain;
        //
        setBrightnessEx(value, false);
        setGainValueEx(dwGain);
        // set default exposure time
        vxdSetExposure(dwIntTime, true);
        // set default Gain value
        vxdSetGainValue(dwGain, true);
        return 0;
    }

    /**
     * Builds the firmware object from the serial that getDeviceInfo read, so that call has to come
     * first. A failed Read returns 2 and still leaves m_pFwData set.
     */
    private long ReadFirmwareData() {
        long ec = 0;
        //
        m_pFwData = new Fdu08aFwData(this, m_deviceInfo2.deviceSN, getApplicationContext());
        boolean[] pbNoSerialFileCheck = {false};
        if (!m_pFwData.Read(pbNoSerialFileCheck)) {
            ec = 2;
        }
        //
        return ec;
    }

    /**
     * SetGainTable runs before SetBrightnessTable. On the branch that reads m_dwBrightnesses, it
     * sees the table as it was before this call: on a first open that is all zeros from
     * initMembers, which leaves every slot at 0x40. The fake detector is set up only when the
     * brightness table succeeded.
     */
    private long CreateSmartCaptureObj() {
        long ec = 0;
        if (m_pFwData.GetFwData().gain_value >= DEFAULT_GAIN) {
            m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;
            // The byte cast keeps gains up to 127 unchanged. A firmware gain of 0x90 (144) would
            // be stored as -112.
            m_nMinGain = (byte) m_pFwData.GetFwData().gain_value;
        }
        // ====== gain-table generation strategy =======
        // initialize gain table
        SetGainTable();
        // ====== brightness-table generation strategy ======
        ec = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
        //
        if (ec == 0) {
            // initialize fake-detector
            ec = m_pFakeDetector.initialize(
                    this,
                    m_nDeviceModel,
                    m_nCmosType,
                    m_imageInfo.dwImageWidth,
                    m_imageInfo.dwImageHeight,
                    m_nFakeDetectionLevel,
                    m_deviceInfo2.deviceSN,
                    false
            );
        }

        // Built only once. A later openDevice reuses the existing object until releaseMembers
        // closes it.
        if (ec == 0 && m_pSmartCapture == null) {
            // new SmartCapture object
            m_pSmartCapture = new SmartCapture4Fdu08a(
                    m_pFakeDetector,
                    m_pSc3Details,
                    getApplicationContext()
            );
        }
        //
        return ec;
    }

    private void SetFeatures(Fdu08aFwData.FW_DATA fw_data) {
    }

    /**
     * Copies the firmware window and recomputes its size. For example, a 1200 × 900 window gives
     * 1080000.
     */
    private void SetFrameWindow(Fdu08aFwData.FW_DATA fw_data) {
        // transfer the firmware data
        m_imageInfo.dwFrameX = fw_data.window.x;
        m_imageInfo.dwFrameY = fw_data.window.y;
        m_imageInfo.dwFrameWidth = fw_data.window.width;
        m_imageInfo.dwFrameHeight = fw_data.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    }

    private long InitDeviceEx() {
        long ec = 0;
        // Writes the firmware window position to the sensor. The long frame coordinates are
        // narrowed to int.
        SetFrameWindowPos((int) m_imageInfo.dwFrameX, (int) m_imageInfo.dwFrameY, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);
        return ec;
    }

    //
    private int XPOS_ON_CMOS(int x, int width, int dw) {
        // With the defaults in InitSensorReg, 0 + 100 = 100.
        return x + dw;
    }

    private int YPOS_ON_CMOS(int y, int height, int dw) {
        // With y 0, height 1000 and offset 200: (1000 − 1000) + 200 = 200. A 900-row window at y 0
        // would give 300.
        return (HEIGHT_IMAGE_TUNING - (y + height)) + dw;
    }

    @Override
    public long getDeviceInfo(DeviceInfoParam pDeviceInfo) {
        pDeviceInfo.comPort = 957;
        pDeviceInfo.comSpeed = 0;
        pDeviceInfo.imageWidth = m_imageInfo.dwImageWidth;
        pDeviceInfo.imageHeight = m_imageInfo.dwImageHeight;
        pDeviceInfo.contrast = m_imageInfo.dwContrast;
        pDeviceInfo.brightness = m_imageInfo.dwBrightness;
        pDeviceInfo.gain = m_imageInfo.dwGain;
        pDeviceInfo.imageDPI = (int) m_imageInfo.dwDPI;
        // Reads the firmware version
        USBDeviceDescriptor pDescr = new USBDeviceDescriptor();
        long ec = getDeviceDescriptor(pDescr);

        if (ec == 0)
            pDeviceInfo.FWVersion = pDescr.bcdDevice;
        // Reads live serial number from fingerprint reader

        ec = vxdReadSerialNum(pDeviceInfo.deviceSN);
        pDeviceInfo.deviceID = 0;
        return ec;
    }


    private long CheckLiveFinger(boolean[] pFingerOn) {
        boolean[] bFingerOn = {false};

        vxdCheckLiveFinger(bFingerOn);
        // The touch state is read into a local array, so a null pFingerOn is accepted.
        if (pFingerOn != null)
            pFingerOn[0] = bFingerOn[0];

        return 2;
    }

    private boolean IsFingerOn() {
        boolean[] bFingerOn = {false};

        // Level 0 reports a finger present without touching the hardware.
        if (m_nFakeDetectionLevel > 0)
            CheckLiveFinger(bFingerOn);
        else
            bFingerOn[0] = true;
        //
        return bFingerOn[0];
    }
    //**************************************************************
    //**** functions used to control the various sensor features
    //**************************************************************

    private long InitBackLedValue() {
        // Fills m_byBackLedValues with the four LED bytes stored in EEPROM.
        return GetBackLedValueEEPROM(m_byBackLedValues);
    }

    private long setIntegrationTime(long dwTime) {
        return setIntegrationTimeEx(dwTime);
    }

    private long setIntegrationTimeEx(long dwTime) {
        return vxdSetExposure(dwTime);
    }

    /**
     * Two strategies fill the 80-entry gain table. The first branch starts at 0x40 in the last
     * slot and walks downward. Each slot copies the one above, or adds 2 when that brightness
     * step's exposure reaches the exposure cap. The slots at or below MAX_DARK_BRIGHTNESS all copy
     * slot 11. Slot 11 is filled before them only because the loop runs from high to low.
     */
    private void SetGainTable() {
        // Step for the linear branch. With the defaults, (208 − 64) / 80 = 1.8.
        float f = ((float) (m_nMaxGain - m_nMinGain)) / ((float) MAX_GAIN_TABLE);

        if (vxdIsAPWBFConnected()) {
            m_byGains[MAX_GAIN_TABLE - 1] = DEFAULT_GAIN;
            //
            for (int i = MAX_GAIN_TABLE - 2; i >= 0; i--) {
                if (i <= MAX_DARK_BRIGHTNESS)
                    m_byGains[i] = m_byGains[MAX_DARK_BRIGHTNESS + 1];
                else {
                    if (vxdIsAPWBFConnected()) {
                        // Walking down from slot 79 at 64: if slots 78 and 77 both have exposure
                        // of at least 1760, they get 66 and 68. A step below the limit repeats the
                        // gain above it.
                        if (m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_U20AP_GC2145)
                            m_byGains[i] = (byte) (m_byGains[i + 1] + 2);
                        else
                            m_byGains[i] = m_byGains[i + 1];
                    } else {
                        if (m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_GC2145)
                            m_byGains[i] = (byte) (m_byGains[i + 1] + 2);
                        else
                            m_byGains[i] = m_byGains[i + 1];
                    }

                }
            }
        } else {
            // Slot i gets m_nMinGain + (i + 1) × f, truncated. With the defaults, slot 0 gets 65
            // and slot 79 gets 208, which reads back as -48 from a Java byte.
            for (int i = 0, k = 1; i < MAX_GAIN_TABLE; i++, k++)
                m_byGains[i] = (byte) (m_nMinGain + (k * f));
        }
    }

    /**
     * Writes the native default exposure to the sensor, then asks the native side for 101 exposure
     * steps at capture speed 60 using the firmware exposure time. It copies them into both
     * brightness tables. A failed exposure write skips the table, and a failed range query returns
     * 3 with the tables unchanged.
     */
    private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
        long ec = 0;
        // calculate the capture speed
        long[] dwSpeedOfCapture = {0};
        int[] dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
        long dwIntegrationTime = 0;

        // set default exposure
        //
        dwIntegrationTime = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
        ec = setIntegrationTimeEx(dwIntegrationTime);
        //
        if (ec == 0) {
            dwSpeedOfCapture[0] = 60;// default capture speed
            boolean bResult = jniBrightnessUtilGetBrightnessRange(nDeviceModel,
                    nCmosType,
                    (int) dwSpeedOfCapture[0],
                    m_pFwData.GetFwData().exposure_time,
                    dwBrightnesses);
            if (bResult) {
                for (int i = 0; i <= MAX_BRIGHTNESS; i++) {
                    m_dwBrightnesses[i] = dwBrightnesses[i];
                    // The Ex table doubles each step: 700 becomes 1400.
                    m_dwBrightnessesEx[i] = dwBrightnesses[i] << 1;
                }
            } else {
                ec = 3;
            }
        }
        //
        m_dwSpeedOfCapture = dwSpeedOfCapture[0];
        //
        return ec;
    }

    /**
     * Returns 3 for a null array, otherwise the result of the touch read.
     */
    public long GetStatusOfTouchChip(boolean[] lpIsFingerDetected) {
        long ec = 0;

        if (lpIsFingerDetected == null)
            ec = 3;

        if (ec == 0) {
            ec = vxdCheckLiveFinger(lpIsFingerDetected);
        }
        //
        return ec;
    }

    /**
     * Clamps the requested exposure and writes it to the sensor, then stores the unclamped time
     * and passes it with value to the native side. When vxdIsAPWBFConnected is false and gain
     * control is on, the time is first capped at the gain-base step, and saturation rises for
     * steps darker than that step.
     */
    @Override
    public long setExposureEx(long time, long value) {
        long time_new = time;
        if (m_bGainControl) {
            int[] nValidIndex = {MAX_BRIGHTNESS / 2};
            //
            long lTime = GetExposureTimeGainBase(nValidIndex);

            if (vxdIsAPWBFConnected()) {
                time_new = time;
            } else {
                if (time <= lTime)
                    time_new = time;
                else
                    time_new = lTime;
                //
                AdjustGlobalSaturation(m_curBrightness, nValidIndex);
            }
        }

        // For the darkest steps, at or below MAX_DARK_BRIGHTNESS, the exposure comes straight from the
        // brightness table. This is the doubled table in the second branch. The computed time is
        // discarded, and saturation is reset to 0x40.
        if (m_curBrightness <= MAX_DARK_BRIGHTNESS) {
            if (vxdIsAPWBFConnected()) {
                time_new = m_dwBrightnesses[m_curBrightness];
            } else {
                time_new = m_dwBrightnessesEx[m_curBrightness];
            }
            //
            SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
            //
            long dwMaxExpoTime = 8191;
            // 8191 is the largest value vxdSetExposure can send: 5 bits go to register 0x03 and 8
            // bits to 0x04.
            if (time_new > dwMaxExpoTime)
                time_new = dwMaxExpoTime;
        } else {
            if (vxdIsAPWBFConnected()) {
                // Brighter steps are capped. A request of 2000 becomes 1760 on this branch, or
                // 1200 on the other.
                if (time_new > MAX_EXPOSURE_TIME_U20AP_GC2145)
                    time_new = MAX_EXPOSURE_TIME_U20AP_GC2145;
            } else {
                if (time_new > MAX_EXPOSURE_TIME)
                    time_new = MAX_EXPOSURE_TIME;
            }
        }
        long ec = setIntegrationTime(time_new);
        //
        if (ec == 0) {
            // set auto exposure
            m_imageInfo.dwExposure = time;
            // dwExposure keeps the requested time, not time_new. A request of 2000 writes 1760 but
            // records 2000, and that is the value getImage hands to smart capture.
            ec = jniSetExposure(time, value);
        }
        //
        return ec;

    }


    /**
     * When vxdIsAPWBFConnected is false, returns the first step, scanning from 0, whose exposure
     * is at most 1200, and stores its index. If step 30 is the first one under the limit, at 1150,
     * the result is 1150 with index 30. If no step qualifies, the index is -1 and the time is step
     * 50's.
     */
    private long GetExposureTimeGainBase(int[] nValidIndex) {
        long lTime = m_dwBrightnesses[MAX_BRIGHTNESS / 2];
        //
        boolean bApWbfConnected = vxdIsAPWBFConnected();
        if (bApWbfConnected) {
            nValidIndex[0] = MAX_BRIGHTNESS / 2;
            return lTime;
        }
        //
        int nMax = MAX_BRIGHTNESS;
        int nIndex = -1;
        //
        for (int i = 0; i <= nMax; i++) {
            long lStepTime = m_dwBrightnesses[i];
            if (lStepTime <= MAX_EXPOSURE_TIME) {
                lTime = lStepTime;
                nIndex = i;
                break;
            }
        }
        //
        nValidIndex[0] = nIndex;
        //
        return lTime;
    }


    /**
     * Below the valid index, saturation grows linearly toward 208. With index 50 and step 25: 64 +
     * 25 × 144 / 50 = 64 + 72 = 136. The byte cast passes 136 as -120, which has the same 8 bits.
     */
    void AdjustGlobalSaturation(int nCurrentBrightnessStep, int[] nValidIndex) {
        if (nCurrentBrightnessStep >= nValidIndex[0])
            SetGlobalSaturation();
        else {
            int dwGlobalSaturationRange = MAX_GLOBAL_SATURATION - DEFAULT_GLOBAL_SATURATION;
            int dwGlobalSaturation = (nValidIndex[0] - nCurrentBrightnessStep) * dwGlobalSaturationRange / nValidIndex[0];
            //
            dwGlobalSaturation += DEFAULT_GLOBAL_SATURATION;
            //
            SetGlobalSaturation((byte) dwGlobalSaturation);
        }
    }

    /**
     * m_imageInfo.dwGain changes only when the write reports success.
     */
    private long setGainValueEx(int dwGain) {
        long ec = vxdSetGainValue(dwGain, true);
        //
        if (ec == 0)
            // set gain to image tuning parameters
            m_imageInfo.dwGain = dwGain;
        return ec;
    }


    private long SetGlobalSaturation() {
        return SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
    }

    private long SetGlobalSaturation(byte dwGlobalSaturation) {
        long ec = 0;
        ec = vxdSetGlobalSaturation(dwGlobalSaturation);
        return ec;
    }

    //**************************************************************
    //**** functions used to control the acquisition of images
    //**************************************************************
    @Override
    public long getStatusOfIRLed(boolean[] lpIsIRLedOn) {
        // Reports the stored m_bTurnOnIRLed without reading hardware. A null array returns 3.
        long ec = 0;

        if (lpIsIRLedOn == null)
            ec = 3;

        if (ec == 0) {
            lpIsIRLedOn[0] = m_bTurnOnIRLed;
        }
        //
        return ec;
    }

    /**
     * value indexes the brightness table directly, so it must lie between 0 and 100 or the lookup
     * throws. m_imageInfo.dwBrightness, which smart capture receives, changes only when bIrLedOn
     * is true and the exposure write succeeded.
     */
    @Override
    public long setBrightnessEx(int value, boolean bIrLedOn) {
        long ec = 0;
        long time = 0;

        if (ec == 0) {
            time = getIntegrationTime(value);
        }

        if (ec == 0) {
            m_curBrightness = value;
            // -1 is passed as the value argument that setExposureEx forwards to jniSetExposure.
            ec = setExposureEx(time, -1);
        }
        //
        if (ec == 0 && bIrLedOn) {
            m_imageInfo.dwBrightness = value;
        }
        //
        return ec;
    }

    //**************************************************************
//**** protected functions
//**************************************************************
    private long getIntegrationTime(int value) {
        long lTime = 0;
        //
        lTime = m_dwBrightnesses[value];
        //
        return lTime;
    }

    /**
     * Returns 3 for a null destination and 52 when the read fails. With bCaptureDuplicateImage the
     * frame is converted to image size, and a failed conversion returns its error. Otherwise the
     * frame is copied, truncated to the destination length.
     */
    @Override
    public long captureImage(byte[] pBrightnessImage, boolean bCaptureDuplicateImage, boolean bWithBlocking,
                             int[] pImageWidth, int[] pImageHeight,
                             boolean[] pIsThereDuplicatedImage) {
        int width = 0;
        int height = 0;

        if (pBrightnessImage == null)
            return 3;
        // read data from fingerprint reader
        boolean isUseTwoFramesMethod = false;
        // bWithBlocking reaches ReadImageData as its lampsOn argument. The frame is read into
        // m_imageInfo.frameBuffer, which also serves as the destination here.
        if (ReadImage(m_imageInfo.frameBuffer, bWithBlocking, isUseTwoFramesMethod) != 0)
            return 52;
        if (bCaptureDuplicateImage) {
            width = m_imageInfo.dwImageWidth;
            height = m_imageInfo.dwImageHeight;
            // The native conversion turns the frame into an image of dwImageWidth × dwImageHeight
            // in the caller's array.
            long ec = doModify(m_imageInfo.frameBuffer, pBrightnessImage);
            if (ec != 0)
                return ec;
        } else {
            width = m_imageInfo.dwFrameWidth;
            height = m_imageInfo.dwFrameHeight;
            int nSize = m_imageInfo.dwFrameSize;
            int nDestLen = pBrightnessImage.length;
            if (nDestLen < nSize)
                nSize = nDestLen;
            for (int i = 0; i < nSize; i++)
                pBrightnessImage[i] = m_imageInfo.frameBuffer[i];
        }
        //
        if (pImageWidth != null)
            pImageWidth[0] = width;
        if (pImageHeight != null)
            pImageHeight[0] = height;
        if (pIsThereDuplicatedImage != null)
            pIsThereDuplicatedImage[0] = bCaptureDuplicateImage;
        //
        return 0;
    }

    @Override
    public long captureImage(
            byte[] pBrightnessImage,
            boolean bCaptureDuplicateImage,
            int[] pImageWidth,
            int[] pImageHeight,
            boolean[] pIsThereDuplicatedImage) {
        // The five-argument form always reads without blocking.
        boolean bWithBlocking = false;
        return captureImage(pBrightnessImage, bCaptureDuplicateImage, bWithBlocking, pImageWidth, pImageHeight, pIsThereDuplicatedImage);
    }


    /**
     * Caps the level at 9. When vxdIsAPWBFConnected is true, anything above 1 becomes 1: 12 gives
     * 1, while 0 and negative levels pass unchanged. It always returns 0.
     */
    public long SetFakeDetectionLevel(int lLevel) {
        if (lLevel > 9)
            lLevel = 9;
        //
        m_nFakeDetectionLevel = (vxdIsAPWBFConnected()) ? ((lLevel > 1) ? 1 : lLevel) : lLevel;
        //
        return 0;
    }

    private long ReadSerialNumber(byte[] pSerialNumber) {
        return vxdReadSerialNum(pSerialNumber);
    }

    /**
     * Reads the four LED bytes at 0x7EBC into a five-byte scratch array, because bWrite is false.
     * It copies four bytes to the caller only on success, so the caller's array needs at least
     * four entries.
     */
    private long GetBackLedValueEEPROM(byte[] lpBackLedValueArray) {
        long ec = 0;
        //
        byte[] bValues = new byte[5];

        ec = vxdWriteLedData(bValues, false);
        //
        if (ec == 0) {
            System.arraycopy(bValues, 0, lpBackLedValueArray, 0, 4);
        }
        return ec;
    }

    /**
     * Same as setGainValueEx, except that the result is also kept in m_ErrorCode.
     */
    private long setGainValue(int dwGain) {
        m_ErrorCode = setGainValueEx(dwGain);
        return m_ErrorCode;
    }


    /**
     * Only the 0x2360 product ID is accepted. Any other ID closes the USB side again and returns
     * 61, as a failed initialisation closes the device again.
     */
    @Override
    public long openDevice(long dwParam) {
        long ec = 0;

        // Open the USB device
        ec = vxdOpen(m_deviceIdInfo.nInstance);
        if (ec == 0) {
            int pid = getSGUsbInterface().getDevice().getProductId();

            if (pid != PID_U20_AP_ALCOR) {
                vxdClose();
                m_ErrorCode = 61;
                return m_ErrorCode;
            } else {
                //u20_ap device
                m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
                m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
                m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
            }
            // A failed initDevice closes the USB side again, but the code returned is the one from
            // initDevice.
            ec = initDevice();
            if (ec != 0)
                closeDevice();
        }
        m_ErrorCode = ec;
        return m_ErrorCode;
    }

    @Override
    public long closeDevice() {
        long ec;

        // With no USB interface there is nothing to close, and 2 is returned.
        if (getSGUsbInterface() == null) {
            m_ErrorCode = 2;
            return m_ErrorCode;
        }
        //
        if (vxdIsAPWBFConnected()) {
            // Turns the LED off first, while the handle is still open. Its code is replaced by the
            // one from vxdClose.
            ec = setLedOnEx(false);
        }
        //
        ec = vxdClose();
        //
        m_ErrorCode = ec;
        return m_ErrorCode;
    }

    @Override
    public long dumpFrame() {
        return vxdDumpFrame();
    }

    @Override
    public long getImage(byte[] lpBrightnessImage) {
        // The smart-capture choice comes from m_bUseSmartCapture, which writeData key 5 sets.
        m_ErrorCode = getImage(lpBrightnessImage, m_bUseSmartCapture);
        return m_ErrorCode;
    }

    /**
     * Brackets one GetImage call with Start and End on the smart-capture helper, so openDevice
     * must have succeeded first. Brightness and exposure come from m_imageInfo, which
     * setBrightnessEx and setExposureEx keep current.
     */
    public long getImage(byte[] pImage, boolean bUseBestImage) {
        long ec = 0;
        //
        boolean bVerboseMode = false;
        //
        m_pSmartCapture.Start(m_nFakeDetectionLevel, bVerboseMode);
        //
        ec = m_pSmartCapture.GetImage(m_nlfdEngine, pImage, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true, m_bModifyImage, bUseBestImage);
        //
        m_pSmartCapture.End();
        //
        return ec;
    }
    //**************************************************************
//**** functions used to control the A/Ds
//**************************************************************

    @Override
    public long SetGetData(int dwId, byte[] pBuffer) {
        // Ids 203 to 211 report liveness data from m_nlfdEngine or set the detection level. When
        // m_nlfdEngine is null the fallback is -1, or 0 for id 205. Ids 400 and 401 read or write
        // the EEPROM user area. Results of fixed size need an exact buffer length, 8 for doubles
        // and 4 for ints, otherwise 3. A conversion of the wrong length gives 2, and an unknown id
        // gives 3.
        long ec = 0;

        if (pBuffer == null)
            return 3;
        //
        switch (dwId) {
            case 208: // liveness score
            {
                if (pBuffer.length != 8) {
                    return 3;
                }
                //
                double dD = (m_nlfdEngine != null) ? (double) m_nlfdEngine.GetScore() : -1.;
                byte[] bScores = DataConversion.toBytes(dD);
                //
                if (bScores.length != 8) {
                    return 2;
                }
                //
                for (int i = 0; i < 8; i++)
                    pBuffer[i] = bScores[i];
            }
            break;
            case 211: { // default threshold
                if (pBuffer.length != 4) {
                    return 3;
                }
                // get default threshold of liveness detection
                //
                int iThreshold = (m_nlfdEngine != null) ? m_nlfdEngine.GetDefaultThreshold() : -1;
                byte[] bThreshold = DataConversion.toBytes(iThreshold);
                //
                if (bThreshold.length != 4) {
                    return 2;
                }
                //
                for (int i = 0; i < 4; i++)
                    pBuffer[i] = bThreshold[i];
                //
            }
            break;
            case 203: // NLFD mode
            {
                if (m_nlfdEngine != null)
                    pBuffer[0] = 1;
                else
                    pBuffer[0] = 0;
                //
            }
            break;
            case 204: { // number of thresholds
                if (pBuffer.length != 4) {
                    return 3;
                }
                //
                int iNumOfThresholds = (m_nlfdEngine != null) ? m_nlfdEngine.GetNumOfThresholds() : -1;
                byte[] bNumOfThresholds = DataConversion.toBytes(iNumOfThresholds);
                //
                if (bNumOfThresholds.length != 4) {
                    return 2;
                }
                //
                for (int i = 0; i < 4; i++)
                    pBuffer[i] = bNumOfThresholds[i];
            }
            break;
            case 207: { // threshold value
                if (pBuffer.length != 8) {
                    return 3;
                }
                //
                double dThresholdValue = (m_nlfdEngine != null) ? (double) m_nlfdEngine.GetThresholdValue() : -1.;
                byte[] bThresholdValue = DataConversion.toBytes(dThresholdValue);
                //
                if (bThresholdValue.length != 8) {
                    return 2;
                }
                //
                for (int i = 0; i < 8; i++)
                    pBuffer[i] = bThresholdValue[i];
                //
            }
            break;
            case 205: { // threshold
                if (pBuffer.length != 4) {
                    return 3;
                }
                //
                int iThreshold = (m_nlfdEngine != null) ? m_nlfdEngine.GetThreshold() : 0;
                byte[] bThreshold = DataConversion.toBytes(iThreshold);
                //
                if (bThreshold.length != 4) {
                    return 2;
                }
                //
                for (int i = 0; i < 4; i++)
                    pBuffer[i] = bThreshold[i];
                //
            }
            break;
            case 206: { // fake detection level
                if (pBuffer.length != 4) {
                    return 3;
                }
                //
                int lLevel = DataConversion.toInt(pBuffer);
                SetFakeDetectionLevel(lLevel);
            }
            break;
            case 401: { // write firmware data
                // Writes the whole buffer at offset 0x7F3F, which vxdWriteFWData moves to 0x7F3F +
                // 0x2500 = 0xA43F.
                boolean bFlash = true;
                //
                WriteFWData(0x7F3F, pBuffer, pBuffer.length, bFlash);// 32703
            }
            break;
            case 400: { // read firmware data
                //
                WriteFWData(0x7F3F, pBuffer, pBuffer.length, false);// 32703
                //
            }
            break;
            default:
                ec = 3;
                break;
        }
        //
        m_ErrorCode = ec;
        //
        return ec;
    }

    /**
     * Key 0 sets the detection level and key 5 the smart-capture flag. Keys 1, 6, 7, 8 and 20 are
     * accepted with no effect, keys 2 to 4 give 4 and others give 3. The code is only kept in
     * m_ErrorCode.
     */
    @Override
    public void writeData(byte key, byte value) {
        long ec = 0;
        //
        switch (key) {
            case 1:
            case 6:
            case 7:
            case 8: {
            }
            break;
            case 0:
                // The byte widens with its sign, so 0x80 arrives as -128 and is not clamped.
                ec = SetFakeDetectionLevel(value);
                break;
            case 2:
            case 3:
            case 4:
                ec = 4;
                break;
            case 5: {
                //
                m_bUseSmartCapture = value != 0;
            }
            break;
            case 20:
                break;
            default:
                ec = 3;
                break;
        }
        //
        m_ErrorCode = ec;
    }

    @Override
    public byte readData(byte key) {
        // Keys with no stored value return 0xFF. Keys 1, 5 and 6 return their flag as 1 or 0.
        byte bData = (byte) 0xFF;

        switch (key) {
            case 0:
                break;
            case 1:
                bData = (m_bModifyImage) ? (byte) 0x01 : 0;
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                bData = (m_bUseSmartCapture) ? (byte) 0x01 : 0;
                break;
            case 6:
                bData = (m_bTurnOnIRLed) ? (byte) 0x01 : 0;
                break;
            case 7:
                break;
            case 8:
                break;
            case 20:
                break;
            default:
                break;
        }
        //
        return bData;
    }


    public long setExposure(long dwTime, long dwExposeTime) {
        return setExposureEx(dwTime, dwExposeTime);
    }

    @Override
    public long getLiveImageEx(byte[] pImage,
                               long acq_maxWaitTime,
                               long ScoreSelect,
                               long ScoreThreshold) {
        //
        boolean bUseBestImage = m_bUseSmartCapture;
        // Whether the best image is used follows m_bUseSmartCapture, as in getImage.
        return getImageEx(pImage, acq_maxWaitTime, ScoreSelect, ScoreThreshold, bUseBestImage);
    }


    /**
     * Repeats smart capture until the image quality meets the threshold or the timeout runs out,
     * measured from just after Start. The loop always makes at least one attempt, even with a
     * timeout of 0. A failed GetImage leaves bSucceed false, so the next pass retries.
     */
    private long getImageEx(byte[] pImage, long acq_maxWaitTime, long ScoreSelect, long ScoreThreshold, boolean bUseBestImage) {
        long ec = 0;
        //
        long TimeOutVal = acq_maxWaitTime;
        boolean bSucceed = false;
        //
        DeviceInfoParam info = new DeviceInfoParam();
        //
        int dwImageWidth = 0;
        int dwImageHeight = 0;
        int dwFingerScore = 0;
        //
        long dwQualityThreshold = ScoreThreshold;
        // The threshold is clamped to 0 to 100: 150 becomes 100 and -5 becomes 0.
        if (dwQualityThreshold > 100)
            dwQualityThreshold = 100;
        if (dwQualityThreshold < 0)
            dwQualityThreshold = 0;
        //
        getDeviceInfo(info);
        //
        dwImageWidth = info.imageWidth;
        dwImageHeight = info.imageHeight;
        // With m_bModifyImage false, smart capture returns frames, so quality is judged at frame
        // size.
        if (!m_bModifyImage) {
            dwImageWidth = m_imageInfo.dwFrameWidth;
            dwImageHeight = m_imageInfo.dwFrameHeight;
        }
        //
        boolean bVerboseMode = false;
        //
        m_pSmartCapture.Start(m_nFakeDetectionLevel, bVerboseMode);
        //
        long dwBaseTick = System.currentTimeMillis();

        do {
            ec = m_pSmartCapture.GetImage(m_nlfdEngine, pImage, m_nFakeDetectionLevel,
                    m_imageInfo.dwBrightness, m_imageInfo.dwExposure, false, m_bModifyImage, bUseBestImage);
            //
            if (ec == 0) {
                // The native quality score is computed on the image just written into pImage.
                dwFingerScore = IprocUtilCheckImageQuality2(dwImageWidth, dwImageHeight, pImage);

                // A score equal to the threshold counts as success.
                bSucceed = dwFingerScore >= dwQualityThreshold;
            }
            long dwCurrentTick = System.currentTimeMillis();
            // exit the loop if the capture succeeds or if it exceeds the timeout
            if ((dwCurrentTick - dwBaseTick) >= TimeOutVal)
                break;
        }
        while (!bSucceed);
        //
        m_pSmartCapture.End();
        //
        if (!bSucceed)
            ec = 54;
        //
        return ec;
    }

    /**
     * Resets the sensor, then writes the default window: x 0 + 100 = 100, y (1000 − 1000) + 200 =
     * 200, size 1400 × 1000.
     */
    private long InitSensorReg() {
        vxdReset();
        SetFrameWindowPos(
                XPOS_ON_CMOS(GC2145_START_X, GC2145_FRAME_WIDTH, IMAGE_X_ON_CMOS_DEFAULT),
                YPOS_ON_CMOS(GC2145_START_Y, GC2145_FRAME_HEIGHT, IMAGE_Y_ON_CMOS_DEFAULT),
                GC2145_FRAME_WIDTH,
                GC2145_FRAME_HEIGHT);

        return 0;
    }

    private long doModify(byte[] push_buf, byte[] pull_buf) {
        long ec = 0;
        ec = jniDoModify(push_buf, pull_buf);
        return ec;
    }

    private native long jniDoModify(byte[] push_buf, byte[] pull_buf);

    /**
     * Reads the window into m_imageInfo.frameBuffer and passes it to IprocUtilUpsideDown. It then
     * fills pBuffer through jniDoModify or by copying dwFrameSize bytes, so on the copy path
     * pBuffer needs at least dwFrameSize bytes.
     */
    private long ReadImage(byte[] pBuffer, boolean lampsOn, boolean bUseTwoFramesMethod) {
        long ec = 0;
        // read data from fingerprint reader
        ec = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, lampsOn);
        //
        if (ec == 0) {
            IprocUtilUpsideDown(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
            //
            if (pBuffer != null) {
                if (bUseTwoFramesMethod)
                    jniDoModify(m_imageInfo.frameBuffer, pBuffer);
                else {
                    int nSize = m_imageInfo.dwFrameSize;
                    for (int i = 0; i < nSize; i++)
                        pBuffer[i] = m_imageInfo.frameBuffer[i];
                }
            }
        }
        //
        return ec;
    }

    /**
     * On the full-frame path, reads a 1400 × 1000 frame into m_fullframeBuffer and copies
     * dwFrameHeight rows of dwFrameWidth bytes. Row i comes from offset i × 1400 and is packed at
     * i × dwFrameWidth: for a 1200-wide window, row 3 comes from 4200 and goes to 3600. Rows
     * always start at column 0 of the full frame.
     */
    private long ReadImageData(byte[] pImage, long imageSize, boolean lampsOn) {
        long ec = 0;
        //
        if (vxdIsAPWBFConnected()) {
            if (m_curBrightness != m_prevBrightness) {
                m_prevBrightness = m_curBrightness;
            }
            int max_buffersize = GC2145_FRAME_WIDTH * GC2145_FRAME_HEIGHT;
            // read the full frame from fingerprint reader
            ec = vxdReadData(m_fullframeBuffer, max_buffersize, lampsOn);
            //
            // copy the frame window rows out of the full frame
            for (int i = 0; i < m_imageInfo.dwFrameHeight; i++) {
                int src_start_pos = 0 + i * GC2145_FRAME_WIDTH;
                int dest_start_pos = 0 + m_imageInfo.dwFrameWidth * i;
                //
                if (m_imageInfo.dwFrameWidth >= 0) {
                    System.arraycopy(m_fullframeBuffer, src_start_pos, pImage, dest_start_pos, m_imageInfo.dwFrameWidth);
                }
            }
        } else {
            // read data from fingerprint reader
            ec = vxdReadData(pImage, imageSize, lampsOn);
        }
        //
        if (ec == 0) {
            // The grey conversion runs in place on the window-sized image.
            if (this.vxdIsAPWBFConnected())
                Bayer2GrayConvertGreenEx(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, pImage);
            else
                Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, pImage);
        }
        //
        return ec;
    }

    /**
     * Returns 0 even when no device handle exists.
     */
    @Override
    protected long setLedOnEx(boolean on) {
        long ec;
        ec = vxdSetLedOn(on);
        return ec;
    }

    @Override
    protected long setIRLedOnEx(boolean on) {
        // Infrared LED control always returns 61.
        return 61;
    }

    /**
     * Writes the window registers, then calls dumpFrame, whose vxdDumpFrame returns 0.
     */
    public void SetFrameWindowPos(int x, int y, int width, int height) {
        SetWindowRegister(x, y, width, height);
        dumpFrame();
    }

    void RetrieveConfig() {
    }

    /**
     * Selects register page 0 and writes y and x as high and low bytes. y 200 gives 0x09 = 0x00
     * and 0x0A = 0xC8, and x 100 gives 0x0B = 0x00 and 0x0C = 0x64. Width and height are only
     * logged, and write results are not checked.
     */
    void SetWindowRegister(int x, int y, int width, int height) {

        SGLog.d(TAG, "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);

        if (vxdIsAPWBFConnected()) {
            vxdSetSensorRegister(0xFE, 0x00);
            // for  gc2145 sensor
            vxdSetSensorRegister(0x09, (byte) (y >> 8));
            vxdSetSensorRegister(0x0A, (byte) (y & 0xFF));
            vxdSetSensorRegister(0x0B, (byte) (x >> 8));
            vxdSetSensorRegister(0x0C, (byte) (x & 0xFF));
        }
    }

    @Override
    public long getStatusOfTouchChip(boolean[] lpIsFingerDetected) {
        // Any failed touch read becomes 2. GetStatusOfTouchChip instead returns the raw 0x33.
        long ec = vxdCheckLiveFinger(lpIsFingerDetected);

        if (ec != 0) {
            ec = 2;
        } else
            ec = 0;
        //
        return ec;
    }

    @Override
    public long getFirmwareSHA256Hash(byte[] pSHA256HashBuffer) {
        long ec;
        //
        if (pSHA256HashBuffer.length < 32)
            ec = 3;
        else {
            // Reads a 9216-byte firmware image and hashes all of it with SHA-256. The first 32
            // bytes of the digest go to the caller; a buffer shorter than 32 returns 3.
            byte[] byFw_bin = new byte[9216];
            ec = vxdReadFirmware(byFw_bin);
            if (ec == 0) {
                byte[] hashdata = SHA256_JAVA.hash(byFw_bin);
                //
                for (int i = 0; i < 32; i++)
                    pSHA256HashBuffer[i] = hashdata[i];
            }
        }
        return ec;

    }

//=======================================================================================

    private long vxdSetSensorRegister(int reg_addr, int reg_value) {
        // Writes one byte: reg_value is cut to its low 8 bits and reg_addr to a short. A failure
        // records and returns 51, and success clears m_ErrorCode.
        long ec = 0;
        byte[] bvRegValue = new byte[1];

        bvRegValue[0] = (byte) reg_value;
        //
        if (!m_au3826.SetSensorRegister((short) reg_addr, (short) 1, bvRegValue)) {
            m_ErrorCode = 51;
            return m_ErrorCode;
        }
        //
        ec = 0;
        m_ErrorCode = ec;
        return m_ErrorCode;
    }


    private long vxdWriteIntgTime(byte[] pBuffer, int dw, boolean bWrite) {
        long ec = 0;
        //
        m_ErrorCode = ec;
        return ec;
    }

    private long vxdReadIntgTime(byte[] pBuffer, int dw) {
        boolean bRead = false;
        return vxdWriteIntgTime(pBuffer, dw, bRead);
    }

    /**
     * A null array returns 3 and a failed ReadFrame returns 53.
     */
    private long vxdReadData(byte[] image, long image_size, boolean lampOn) {
        long ec = 0;

        if (image == null)
            return ec = 3;
        //
        boolean bRet = m_au3826.ReadFrame(image);
        if (!bRet) {
            ec = 53;
            return ec;
        }
        //
        return ec;
    }

    /**
     * Status 0 means finger on and 1 means off; any other value leaves bFingerOn as it was. A
     * failed read returns 0x33 without touching m_ErrorCode.
     */
    private long vxdCheckLiveFinger(boolean[] bFingerOn) {
        long ec = 0;
        //
        byte[] btouchStatus = new byte[1];
        if (!m_au3826.TouchStatusRead(btouchStatus)) {
            ec = 0x33;
            return ec;
        }
        if (btouchStatus[0] == 0)
            bFingerOn[0] = true;
        else if (btouchStatus[0] == 1)
            bFingerOn[0] = false;
        //
        SGLog.d(TAG, "CheckLiveFinger detected=" + bFingerOn[0]);
        ec = 0;
        //
        m_ErrorCode = ec;
        return ec;
    }

    private long vxdSetGlobalSaturation(byte dwData) {
        long ec = 0;

        // A page-select write comes first, then the value. The loop stops at the first failed
        // write.
        final byte[][] byaData = new byte[][]
                {
                        {(byte) 0xFE, 0x02},
                        {(byte) 0xD0, dwData}
                };

        int dwSize = byaData.length;
        //
        for (int i = 0; i < dwSize; ++i) {
            ec = vxdSetSensorRegister(byaData[i][0], byaData[i][1]);

            if (ec != 0)
                break;
        }
        //
        return ec;
    }

    private long vxdSetGainValue(int dwGain) {
        return vxdSetGainValue(dwGain, true);
    }

    private long vxdSetGainValue(int dwGain, boolean bReset) {
        return 0;
    }

    private long vxdSetExposure(long dwTime) {
        return vxdSetExposure(dwTime, true);
    }

    /**
     * Splits the time over two registers. 1760 = 0x6E0 puts 0x06 into 0x03 and 0xE0 into 0x04, and
     * times above 8191 lose their high bits.
     */
    private long vxdSetExposure(long dwTime, boolean bReset) {
        long ec = 0;
        //
        int dwHighIntTime = (int) dwTime;
        //
        ec = vxdSetSensorRegister(0xFE, 0x00);
        if (ec != 0)
            return ec;

        ec = vxdSetSensorRegister(0x03, (dwHighIntTime >> 8) & 0x1F);
        if (ec != 0)
            return ec;

        ec = vxdSetSensorRegister(0x04, dwHighIntTime & 0xFF);
        //
        return ec;
    }

    /**
     * Does nothing when no device handle exists and still returns 0.
     */
    private long vxdSetLedOn(boolean bLedOn) {
        long ec = 0;
        if (m_au3826 != null) {
            if (bLedOn)
                m_au3826.LedOn();
            else
                m_au3826.LedOff();
        }
        return ec;
    }

    // write to sensor ee memory
    @Override
    public long WriteFWData(byte[] pData, int length, boolean bWrite) // bWrite:TRUE - write, FALSE - read
    {
        // Offset 0 means the start of the user area, 0x2500.
        return vxdWriteFWData(0, pData, length, bWrite);
    }

    @Override
    public long WriteFWData(int offset, byte[] pData, int length, boolean bWrite) // bWrite:TRUE - write, FALSE - read
    {
        return vxdWriteFWData(offset, pData, length, bWrite);
    }

    /**
     * Adds 0x2500 to the offset and reads or writes length bytes there. Both values are narrowed
     * to short, so 0xA43F travels as the same 16 bits in a negative short. A failure gives 51 and
     * success clears m_ErrorCode.
     */
    public long vxdWriteFWData(int address, byte[] pData, int length, boolean bWrite) // bWrite:TRUE - write, FALSE - read
    {
        SGLog.d("Fdu08aISensor", "Enter vxdWriteFWData() iswrite=" + bWrite);
        SGLog.d("Fdu08aISensor", "Enter vxdWriteFWData() length=" + length);
        address = address + 0 + MAP_ADDR_USER_SPACE;
        SGLog.d("Fdu08aISensor", "Enter vxdWriteFWData() address=" + address);
        //
        if (bWrite)//write
        {
            if (!m_au3826.EEPROMWrite((short) address, (short) length, pData)) {
                m_ErrorCode = 51;
                return m_ErrorCode;
            }
            //
        } else {
            if (!m_au3826.EEPROMRead((short) address, (short) length, pData)) {
                m_ErrorCode = 51;
                return m_ErrorCode;
            }
        }
        //
        long ec = 0;
        //
        m_ErrorCode = ec;
        return m_ErrorCode;
    }

    /**
     * Reads or writes four bytes at 0x7EBC. A failure returns 51 without setting m_ErrorCode.
     */
    public long vxdWriteLedData(byte[] bValues, boolean bWrite) {
        int nAddr = MAP_ADDR_LED_VALUES;
        int nLength = 4;
        //
        if (bWrite)//write
        {
            if (!m_au3826.EEPROMWrite((short) nAddr, (short) nLength, bValues)) {
                return 51;
            }
        } else {
            if (!m_au3826.EEPROMRead((short) nAddr, (short) nLength, bValues)) {
                return 51;
            }
        }

        return 0;
    }

    /**
     * A failed sensor reset returns 2.
     */
    private long vxdReset() {
        if (!m_au3826.SetSensorResetInit())
            return 2;
        return 0;
    }

    private long vxdOpen(long nInstance) {
        long ec = 0;
        //
        ec = vxdOpenUSB(nInstance);
        //
        return ec;
    }

    private long vxdClose() {
        long ec = 0;
        //
        ec = vxdCloseUSB();
        //
        return ec;
    }

    /**
     * Builds a new log and device handle on every open and opens the camera interface. Any
     * exception is logged and returns 2.
     */
    private long vxdOpenUSB(long nInstance) {
        long ec = 0;
        //
        try {
            log = new SGLog();
            UsbDevice device = getSGUsbInterface().getDevice();
            Context applicationContext = getApplicationContext();
            m_au3826 = new ValdaTorDevice(device, applicationContext, log);
            m_au3826.openCamera(false);

        } catch (Exception e) {
            SGLog.e(TAG, e.toString());
            ec = 2;
        }
        //
        return ec;
    }

    /**
     * Closes only a handle that reports itself open, then marks the instance as -1.
     */
    private long vxdCloseUSB() {
        long ec = 0;
        //
        if (m_au3826 != null && m_au3826.isOpened())
            m_au3826.closeUSB();
        //
        m_deviceIdInfo.nInstance = -1;
        //
        return ec;
    }

    /**
     * Returns true for every device.
     */
    private boolean vxdIsAPWBFConnected() {
        return true;
    }
    //**************************************************************
//**** functions used to interact with the registry
//**************************************************************

    @Override
    protected long vxdReadSerialNum(byte[] lpSerialNumber) {
        return vxdWriteSerialNum(lpSerialNumber, false);
    }

    /**
     * Writing spreads 15 characters over even bytes 0, 2, …, 28 and leaves the odd bytes 0.
     * Reading collects the even bytes back. lpSerialNumber needs at least 15 entries.
     */
    private long vxdWriteSerialNum(byte[] lpSerialNumber, boolean bWrite) {
        int nLength = MAP_LEN_SERIALNUMBER;
        byte[] pData = new byte[nLength];
        boolean bOk;

        int nAddr = MAP_ADDR_SERIALNUMBER;
        //
        if (bWrite)//write
        {
            for (int i = 0; i < SN_LEN; ++i)
                pData[i << 1] = lpSerialNumber[i];
            //
            bOk = m_au3826.EEPROMWrite((short) nAddr, (short) nLength, pData);
        } else {
            bOk = m_au3826.EEPROMRead((short) nAddr, (short) nLength, pData);
            //
            for (int i = 0; i < SN_LEN; ++i)
                lpSerialNumber[i] = pData[i << 1];
            //
        }
        //
        if (!bOk) {
            return 51;
        }
        return 0;
    }

    /**
     * A failed firmware read returns 51.
     */
    public long vxdReadFirmware(byte[] pFwBuffer) {
        if (!m_au3826.ReadFirmware(pFwBuffer)) {
            return 51;
        }
        //
        return 0;
    }
    //=======================================================================================

    public long vxdDumpFrame() {
        return 0;
    }

    /**
     * SetBrightnessTable reads 101 entries from ret_Buffer after a true result.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType, int nCaptureSpeed, int exposure, int[] ret_Buffer);

    private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);

    private native void Bayer2GrayConvertGreen(int srcWidth, int srcHeight, byte[] pImageData);

    private native void Bayer2GrayConvertGreenEx(int srcWidth, int srcHeight, byte[] pImageData);

    private native long jniSetExposure(long time, long value);

    private native int IprocUtilUpsideDown(int image_width, int image_height, byte[] pImageData);

    private native int IprocUtilCheckImageQuality2(int image_width, int image_height, byte[] pImageData);

    /**
     * Receives the firmware buffer followed by the FP_IMAGE_INFO scalars, in the order initDevice
     * passes them.
     */
    private native long jniInitDevice(byte[] thresholds, int nYFix, long iImageDPI, int iContrast,
                                      int iBrightness, long iExposureTime, int iGain, long iX, long iY,
                                      int iFrameBufferSize, int iFrameWidth, int iFrameHeight, int iImageBufferSize,
                                      int iImageWidth, int iImageHeight, int iBackgroundImageMean, int iExposureSaturated);

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    private native void BlcPixelCompensation(byte[] gLastZeroRow, int width, int height, long iExposureSaturated);

    private native void IprocUtilUnsharpMask(int image_width, int image_height, byte[] pImageData);

    private void DumpFile(String str, byte[] image) {

    }


    /**
     * Frame fields describe the sensor window read on each capture, and image fields describe the
     * doModify output. Sizes are width × height, set by setImageInfo and SetFrameWindow.
     */
    private class FP_IMAGE_INFO {

        public int nYFix;
        public long dwDPI;
        public int dwContrast;
        public int dwBrightness;
        public long dwExposure;
        public int dwGain;
        public long dwFrameX;
        public long dwFrameY;
        public int dwFrameSize;
        public int dwFrameWidth;
        public int dwFrameHeight;
        public int dwImageSize;
        public int dwImageWidth;
        public int dwImageHeight;
        public byte[] backgroundImage;
        public byte[] imageBuffer;
        public byte[] frameBuffer;
        int nBackgroundImageMean;
        int nExposureSaturated;

    }

    /**
     * Filled by openDevice with the firmware version and the USB vendor and product IDs.
     */
    private class DEVICE_ID_INFO {
        //
        public int nInstance; // device driver instance
        public long dwFwVersion;
        public long dwVid;
        public long dwPid;
        public byte[] szSerialNum;

        public DEVICE_ID_INFO() {
            szSerialNum = new byte[16];
        }
    }

    private class I2C_PARAMS {
        public int nDeviceId;
    }

    private class TRANSFER_PARAMS {
        public int dwTransferSize;
    }


}
