package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture4Fdu10a {

	// constants for +Smart Capture Image
	private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu10a";
	
	public static final int SC3_DETAIL_VERSION = 2;
	public static final int SC3_DETAIL_MAX_IMAGES = 3;
	public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;

	public static final int SCAPTURE_WIDTH_IMAGE = 500;
	public static final int SCAPTURE_HEIGHT_IMAGE = 700;
	public static final int SCAPTURE_SIZE_IMAGE = 350 * 1000;

	// constants for +Anti-Spoofing
	private static final int FAKE_DETECTION_LEVEL_0 = 0; // Don't detect
															// Fake/Spoof
															// Finger
	private static final int FAKE_DETECTION_LEVEL_1 = 1; // Detect Fake/Spoof
															// finger by internal
															// method
	private static final int FAKE_DETECTION_LEVEL_2 = 2; // Detect Fake/Spoof
															// finger by
															// NEXT Engine

	// +Smart Capture Image
	private ISensor m_pFDU;
	private FakeDetect m_pFakeDetector;
	private SMART_CAPTURE3_DETAIL m_pSCDetail;
	private int m_iInitBrightness;
	private boolean m_bStatusOfLed;
	private boolean m_bStatusOfIr;
	private boolean m_bLedOn;
	private boolean m_bIsLiveFinger;
	private long m_nDeviceId;
	private boolean m_bUseDCaptureCommand;

	private int m_nCaptureNo; // need to know first capture or not.
	private boolean m_bSetInitBrightnessForCapture;

	// +Smart Liveness
	NexLiveFingerDetector m_nlfdEngine;
	private Context mContext;

	// +Single Capture
	private boolean m_bSingleCapture;

	// +Methods for Smart Capture Image
	public SmartCapture4Fdu10a(FakeDetect pFakeDetector) {
		InitMembers(pFakeDetector, null);
	}

	public SmartCapture4Fdu10a(FakeDetect pFakeDetector,
			SMART_CAPTURE3_DETAIL pSCDetail, Context context) {
		super();

		mContext = context;
		InitMembers(pFakeDetector, pSCDetail);

	}

	public void InitMembers(FakeDetect pFakeDetector,
			SMART_CAPTURE3_DETAIL pSCDetail) {
		// initialize member variables

		// + New Members for Smart Capture3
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

		m_bSetInitBrightnessForCapture = true; // Set
												// InitBrightness
												// for the first
												// time. (for
												// Capture)

		m_nDeviceId = m_pFakeDetector.GetDeviceId();

		m_nCaptureNo = 0;

		// + New Members for Single Capture
		m_bSingleCapture = true;
	}

	public void close() {
		m_pSCDetail = null;
	}

	// start finger detection.
	private boolean m_IsRequiredLedOn;
	private boolean m_IsRequiredLiveFinger;

	public long Start(int nFakeLevel, boolean bUseDCaptureCommand) {

		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;

		m_bUseDCaptureCommand = bUseDCaptureCommand;
		m_bSetInitBrightnessForCapture = true;
		m_nCaptureNo = 0;
		m_IsRequiredLedOn = true;
		SetCheckLiveFinger(true);
		return nError;
	}

	//
	//
	// finger detection.
	public void SetCheckLiveFinger(boolean isLiveFinger) {
		m_IsRequiredLiveFinger = isLiveFinger;
	}

	// led
	public long SetLedOn(boolean bOn) {
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if (bOn != m_bLedOn) {
			nError = m_pFDU.setLedOnEx(bOn);
			if (nError == 0)
				m_bLedOn = bOn;
		}
		return nError;
	}

	private boolean IsLiveFinger(int nFakeLevel, int iOption, boolean isFinger,
			boolean[] pIsLiveFinger, int[] pDetectionResult, long[] pnError) {
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
		boolean bCheckFinger = isFinger;
		boolean[] pTouched = new boolean[1];
		pTouched[0] = true;
		int[] pDetectionResultTemp = new int[1];
		pDetectionResultTemp[0] = -1;
		if (nFakeLevel == 0) {
			if (m_IsRequiredLedOn) {
				m_pFDU.setLedOnEx(true);
				m_IsRequiredLedOn = false;
			}

		} else if (nFakeLevel >= 1) {
			pTouched = new boolean[1];
			nError = m_pFDU.getStatusOfTouchChip(pTouched); // used only
			// when the fake
			// detection level
			// is 1 or higher
			if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
				if (pTouched[0]) {
					bCheckFinger = bCheckFinger
							|| pTouched[0] != m_bIsLiveFinger; // slightly
																// Anti-Displacement
					nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
				} else {
					nError = 57L;
					bCheckFinger = false;
				}
			} else {
				bCheckFinger = false;
			}

			if (m_pFDU.HowToDetectFinger() == 2L) {
				m_pFDU.setLedOnEx(m_bLedOn);
			}
			m_bIsLiveFinger = pTouched[0];

			if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
				SetLedOn(true);
			}

		} else {
			bCheckFinger = false;
			pTouched[0] = false;
		}

		if( pIsLiveFinger != null ) pIsLiveFinger[0] = bCheckFinger;
		if( pDetectionResult != null ) pDetectionResult[0] = pDetectionResultTemp[0];
		if( pnError != null ) pnError[0] = nError;
		return pTouched[0];
	}

	public long GetStatusOfTouchChip(int nFakeLevel, boolean[] pTouched) {
		long dwError = SGFDxErrorCode.SGFDX_ERROR_NONE;

		boolean[] pTouched_File = new boolean[1];
		pTouched_File[0] = true;

		if (nFakeLevel >= 1) {
			dwError = m_pFDU.getStatusOfTouchChip(pTouched_File);
		} else {
			pTouched_File[0] = true;
		}

		if (pTouched != null)
			pTouched[0] = pTouched_File[0];

		return dwError;
	}
	public long getStatusOfTouchChipEx(boolean[] pTouched) {
		long errorEx = SGFDxErrorCode.SGFDX_ERROR_NONE;

		boolean[] pTouched_File = new boolean[1];
		pTouched_File[0] = true;

		errorEx = m_pFDU.getStatusOfTouchChipEx(pTouched_File);

		if (pTouched != null)
			pTouched[0] = pTouched_File[0];

		return errorEx;
	}
	public long CaptureImage(int nLedOnCaptures, byte[] FPBuffer, boolean bFT,
			boolean bCompleteImage, int[] pOffset, int[] pSize, boolean[] bStatusOfLed) {

		long ret = m_pFDU.captureImage(FPBuffer, bFT, bCompleteImage, pOffset, pSize, bStatusOfLed);
		boolean isLiveFinger = true;

		if (ret == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			m_nCaptureNo++;
			if (m_pFDU.HowToDetectFinger() == 2L) {
				isLiveFinger = true;
			} else {
				boolean[] pTouched = new boolean[1];
				ret = this.getStatusOfTouchChipEx(pTouched);
				isLiveFinger = pTouched[0];
			}
			if (!isLiveFinger) {
				m_IsRequiredLiveFinger = !isLiveFinger;
				ret = 57L;
			}
		}
		return ret;
	}

	public long CaptureNormalImage(int nLedOnCaptures, byte[] FPBuffer,
			int iOption, long nTimeOut, boolean bIsLiveFinger, boolean bLedOn) {
		long nError;
		int[] pWidth = new int[1];
		int[] pHeight = new int[1];
		boolean[] pIsCompleted = new boolean[1];

		pWidth[0] = 0;
		pHeight[0] = 0;
		pIsCompleted[0] = false;
		if (m_pSCDetail != null) {
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = 0;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = 0;
			m_pSCDetail.line_diff_max = 0;
		}
		
		//+ Check Spoofing Fingerprint
		if (nLedOnCaptures > FAKE_DETECTION_LEVEL_1) { // Detection of
														// Counterfeit Finger
														// Fake
			m_pFDU.setBrightnessEx(50, false);
			m_pFDU.dumpFrame();
			nError = CaptureImage(nLedOnCaptures, FPBuffer, bLedOn, bIsLiveFinger, pWidth, pHeight, pIsCompleted);
			m_pFDU.setBrightnessEx(iOption, false);
			m_pFDU.dumpFrame();
			
			if (isFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, FPBuffer, nLedOnCaptures)) {
				if (nError != SGFDxErrorCode.SGFDX_ERROR_NONE) {
					return nError;
				}else{
					if (m_nlfdEngine == null) return nError;
					long nLivenessError = CheckNexLiveness(FPBuffer, pWidth[0], pHeight[0]);
					if (nLivenessError != SGFDxErrorCode.SGFDX_ERROR_NONE)
						return nLivenessError;			
				}
			} else {
				return 57L;
			}
		}
		//-
		
		if (m_bSetInitBrightnessForCapture) {
			if (m_nDeviceId == 19L) {
				m_pFDU.setBrightnessEx(iOption, false);
			} else {
				m_pFDU.setExposureEx(nTimeOut, 0);
			}
			bIsLiveFinger = (m_nCaptureNo == 0);
			m_bSetInitBrightnessForCapture = false;
		}
		nError = CaptureImage(nLedOnCaptures, FPBuffer, bLedOn, bIsLiveFinger, pWidth, pHeight, pIsCompleted);

		if (m_pSCDetail != null) {
			m_pSCDetail.error_code = nError;
		}
		return nError;
	}

	public long CaptureSmartImage(NexLiveFingerDetector nlfdEngine, int nLedOnCaptures,
			byte[] FPBuffer, int iOption, int nTimeOut, boolean SmartCaptureWithIR) {
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] pWidth = new int[1];
		pWidth[0] = 0;
		int[] pSize = new int[1];
		pSize[0] = 0;
		boolean[] pIsCompleted = new boolean[1];
		pIsCompleted[0] = false;
		boolean[] pIsLiveFinger = new boolean[1];
		pIsLiveFinger[0] = true; // Finger is on the flat surface first time.
		boolean bInitBrightnessSet = false;
		int nGrayQuality = 0;
		int nBrightnessResults = 0;
		int iInitBrightness = m_iInitBrightness;
		long captureTime;
		if (m_pSCDetail != null) {
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = m_iInitBrightness;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = 0;
			m_pSCDetail.line_diff_max = 0;
		}

		//+ Detection of Counterfeit Finger Fake
		if (nLedOnCaptures > FAKE_DETECTION_LEVEL_1) {
			m_pFDU.setBrightnessEx(50, false);
			nError = CaptureImage(nLedOnCaptures, FPBuffer, SmartCaptureWithIR, false, pSize, pWidth, pIsCompleted);
			
			iInitBrightness = 50; //For IR mode Acquisition
			if (m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, FPBuffer, nLedOnCaptures)) {
				if (nError != SGFDxErrorCode.SGFDX_ERROR_NONE)
					return nError;
				if (nlfdEngine == null) return nError;
		
				nError = CheckNexLiveness(FPBuffer, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
				if (nError != SGFDxErrorCode.SGFDX_ERROR_NONE)
					return nError;
			} else {
				return 57L;
			}
		}
		//-
		
		//First Acquisition by the initial brightness
		if (m_bSetInitBrightnessForCapture) {
			nError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
			iInitBrightness = m_iInitBrightness;
			bInitBrightnessSet = true;
		}

		if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE){
			long startTime = System.currentTimeMillis();
			nError = CaptureImage(nLedOnCaptures, FPBuffer, SmartCaptureWithIR, bInitBrightnessSet, pSize, pWidth, pIsCompleted);
			long endTime = System.currentTimeMillis();
			captureTime = endTime - startTime;
		}else{
			captureTime = 0;
		}
		
		if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			nGrayQuality = m_pFakeDetector.GetGrayQuality(pSize[0], pWidth[0],
					FPBuffer, pIsCompleted[0]);	
			if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
				if (m_pSCDetail != null) {
					int numOfCaptures = m_pSCDetail.number_of_captures;
					m_pSCDetail.gray_quality = nGrayQuality;
					m_pSCDetail.capture_times[numOfCaptures] = captureTime;
					m_pSCDetail.number_of_captures++;
				}
			}
		}

		if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			nBrightnessResults = m_pFakeDetector.GetSmartBrightness(
					nGrayQuality, iInitBrightness, m_iInitBrightness,
					pIsLiveFinger[0]);
			if (m_pSCDetail != null) {
				m_pSCDetail.smart_brightness = nBrightnessResults;
			}
			boolean smartBrightness = false;
			if (nBrightnessResults >= 0) {
				// Have to set the initial brightness for the first capture
				// again.
				m_bSetInitBrightnessForCapture = true;
				nError = m_pFDU.setBrightnessEx(nBrightnessResults, false);
				smartBrightness = true;
			} else {
				// We don't have to set the initial brightness for the first
				// capture again.
				m_bSetInitBrightnessForCapture = false;
			}
			//Acquire image after smartbrightness(Check Living Finger)
			if (smartBrightness && nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
				long startTime = System.currentTimeMillis();
				nError = CaptureImage(nLedOnCaptures, FPBuffer, SmartCaptureWithIR, true, pSize, pWidth, pIsCompleted);
				long endTime = System.currentTimeMillis();
				captureTime = endTime - startTime;
				if (nError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
					if (m_pSCDetail != null) {
						int numOfCaptures = m_pSCDetail.number_of_captures;
						m_pSCDetail.capture_times[numOfCaptures] = captureTime;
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

	public void DumpFrame() {
		if (!m_bUseDCaptureCommand) { // not needed when the D capture
										// command is used.
			m_pFDU.dumpFrame();
		}
	}

	public long GetImage(NexLiveFingerDetector nlfdEngine, byte[] buffer, int nFakeLevel,
			int iOption, long nTimeOut, boolean isFinger, boolean bLedOn,boolean smartCap)
	{
		long retvalue = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] pDetectionResult = new int[1];
		long[] pError = new long[1];
		boolean[] pIsLiveFinger = new boolean[1];
		pIsLiveFinger[0] = false;
		pError[0] = SGFDxErrorCode.SGFDX_ERROR_NONE;
		pDetectionResult[0] = -1; // no detection result
		m_nlfdEngine = nlfdEngine;
		
		if (IsLiveFinger(nFakeLevel, iOption, isFinger, pIsLiveFinger,
				pDetectionResult, pError)) {
			if (!m_pFDU.GetAcquisitionMode()) {
				m_pFDU.setLedOnEx(true);
			}
			if(smartCap){
				retvalue = CaptureSmartImage(nlfdEngine, nFakeLevel, buffer, iOption, pDetectionResult[0], bLedOn);
			}else{
				retvalue = CaptureNormalImage(nFakeLevel, buffer, iOption, nTimeOut, pIsLiveFinger[0], bLedOn);
			}
			
			if (nFakeLevel >= 1) {
				SetLedOn(false);
			}
		} else {
			m_nCaptureNo = 0;
			retvalue = pError[0];
		}
		return retvalue;
	}

	public long CheckNexLiveness(byte[] buffer, int nWidth, int nHeight) {
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;

		// +++using NEXT ENGINE
		if (m_nlfdEngine == null)
			return 63L;

		boolean isFake = false;
		double[] score = { 0.0 };
		isFake = m_nlfdEngine.IsFake(buffer, nWidth, nHeight, score);

		if (isFake)
			nError = 62L; // return
							// error
							// code
							// when
							// spoofing
							// is
							// detected

		return nError;
	}

	// always accepts the image
	private boolean isFingerprintImage(long width, long height, byte[] ImageBuffer, long nFakeLevel) {
		return true;
	}

	// end finger detection.
	public long End() {
		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public static class SMART_CAPTURE3_DETAIL {
		// version of this structure; for future expansion. use
		// SC3_DETAIL_VERSION
		public int version;
		// size of this structure; see length()
		public int size;
		// (output), number of actual captures
		public int num_of_images;
		// (output), if this is not null, captured images will be copied to
		// this array.
		public byte[] images;
		// (output), the size of SMART_CAPTURE3_DETAIL::images
		public int image_size;
		public int image_width;
		public int image_height;
		// (output), total number of brightnesses
		public int num_of_brightnesses;
		// (output), brightnesses used by the captures.
		// pBrightnesses[0] is the initial brightness.
		public int[] brightnesses;
		// (output), capture speeds of each capture. 0 : 1/1 speed (fastest), 1
		// : 1/2 speed, 2 : 1/4 speed...
		public long capture_speed;
		// + For Smart Capture
		// (input), initial brightness
		public int init_brightness;
		// (output), average integrated intensity of the captured image
		public int gray_quality;
		// (output), recommended brightness
		public int smart_brightness;
		// (output), number of captures
		public int number_of_captures;
		// (output), error code
		public long error_code;
		// array of capture times for all the captures
		public long[] capture_times;
		// (input), row and column difference maximum of captured image when
		// Anti-Counterfeit applied
		public int line_diff_max;

		public SMART_CAPTURE3_DETAIL() {
			brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
			capture_times = new long[SC3_DETAIL_MAX_IMAGES];
		}

		public static int length() {
			int nSize = 0;
			nSize += DataConversion.intLength; // + version size
			nSize += DataConversion.intLength; // + size size
			nSize += DataConversion.intLength; // + num_of_images size
			nSize += DataConversion.intLength; // + size of images[] size
			nSize += DataConversion.intLength; // + image_width size
			nSize += DataConversion.intLength; // + image_height size
			nSize += DataConversion.intLength; // + num_of_brightnesses size
			nSize += (DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS); // +
																				// brightnesses[]
																				// size
			nSize += DataConversion.intLength;
			nSize += DataConversion.intLength; // + init_brightness size
			nSize += DataConversion.intLength; // + gray_quality size
			nSize += DataConversion.intLength; // + smart_brightness size
			nSize += DataConversion.intLength; // + number_of_captures size
			nSize += DataConversion.longLength; // + error size
			nSize += DataConversion.intLength; // + line_diff_max size
			nSize += DataConversion.longLength * SC3_DETAIL_MAX_IMAGES; // +
																		// capture_times[]
																		// size
			return nSize;
		}
	}
}
