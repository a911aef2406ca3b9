/*
 * Runs fingerprint captures on a sensor: Start reads the touch chip and sets the LED for the
 * fake-detection level, GetImage checks for a finger through IsLiveFinger and then does either a
 * normal capture or a smart capture (a first capture, a computed brightness, then a second
 * capture), and End turns the LED off. All hardware calls go through the ISensor taken from the
 * FakeDetect in InitMembers, which also supplies the initial brightness, device id, gray quality
 * and smart brightness. Shared fields carry state between calls: m_bLedOn mirrors the LED,
 * m_nCaptureNo counts successful captures, and m_bSetInitBrightnessForCapture decides whether the
 * next capture first restores the initial brightness. An optional SMART_CAPTURE3_DETAIL receives
 * per-call results, and the expected order is construct, Start, GetImage as often as needed, End,
 * close.
 */
package ValdaTor.Driver;

import android.content.Context;

/**
 * Class for brightness control.
 */
public class SmartCapture4Fdu08a
{
	/**
	 * Per-call result record; the capture methods here write only gray_quality, init_brightness,
	 * smart_brightness, number_of_captures, error_code, line_diff_max and capture_times, and reset
	 * these at the start of each capture.
	 */
	static public class  SMART_CAPTURE3_DETAIL
	{
		public int size;
		public int version;
		public int image_width;
		public int image_height;
		public int image_size;
		public int gray_quality;
		public int init_brightness;
		public int smart_brightness;
		public int number_of_captures;
		public long error_code;
		public int num_of_images;
		public byte[] images;
		public int line_diff_max;
		public long[] capture_times;
		public int num_of_brightnesses;
		public int[] brightnesses;
		public long capture_speed;
		
		public SMART_CAPTURE3_DETAIL()
		{
			// Sizes match SC3_DETAIL_MAX_BRIGHTNESS (11) and SC3_DETAIL_MAX_IMAGES (3); a smart
			// capture fills at most two capture_times slots per call.
			brightnesses = new int[11];
			capture_times = new long[3];
		}
		
		/**
		 * Fixed byte length made of 24 int slots (11 of them for brightnesses) and 4 long slots (3
		 * of them for capture_times); the variable-length images array adds nothing.
		 */
		public static int length()
		{
			return DataConversion.intLength
					+ DataConversion.intLength
				 	+ DataConversion.intLength
				 	+ DataConversion.intLength
				 	+ DataConversion.intLength
					+ DataConversion.intLength
					+ DataConversion.intLength
					+ DataConversion.intLength * 11
					+ DataConversion.intLength
					+ DataConversion.intLength
					+ DataConversion.intLength
					+ DataConversion.intLength
					+ DataConversion.intLength
					+ DataConversion.longLength
					+ DataConversion.intLength
					+ DataConversion.longLength * 3;
		}
	}
	
	public static final int SC3_DETAIL_VERSION = 2;
	public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;
	public static final int SC3_DETAIL_MAX_IMAGES  = 3;
	public static final int SCAPTURE_WIDTH_IMAGE = 500;
	public static final int SCAPTURE_HEIGHT_IMAGE = 700;
	/**
	 * Equals SCAPTURE_WIDTH_IMAGE times SCAPTURE_HEIGHT_IMAGE: 500 * 700 = 350000.
	 */
	public static final int SCAPTURE_SIZE_IMAGE = 350000;
	
	private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08a";
	private static final int FAKE_DETECTION_LEVEL_0 = 0;
	private static final int FAKE_DETECTION_LEVEL_1 = 1;
	private static final int FAKE_DETECTION_LEVEL_2 = 2;

	private FakeDetect m_pFakeDetector;
	private ISensor m_pFDU;
	private int m_iInitBrightness;
	private boolean m_bStatusOfLed;
	private boolean m_bStatusOfIr;
	private boolean m_bLedOn;
	private boolean m_bIsLiveFinger;
	private long m_nDeviceId;
	/**
	 * Successful captures since Start or since GetImage last found no finger; CaptureNormalImage
	 * uses zero here to mark the first capture.
	 */
	private int m_nCaptureNo;
	private boolean m_bSingleCapture;
	private SMART_CAPTURE3_DETAIL m_pSCDetail;
	private boolean m_bUseDCaptureCommand;

	/**
	 * When true, the next capture first restores the initial brightness or exposure; Start sets
	 * it, CaptureNormalImage clears it, and CaptureSmartImage sets or clears it from the smart
	 * brightness result.
	 */
	private boolean m_bSetInitBrightnessForCapture;
	private Context mContext;
	/**
	 * Set by GetImage on every call and read by CheckNexLiveness, so liveness checks use the
	 * engine of the current GetImage call.
	 */
	NexLiveFingerDetector	m_nlfdEngine;

	/**
	 * Leaves mContext null.
	 */
	public SmartCapture4Fdu08a(FakeDetect fakeDetector)
	{
		 InitMembers(fakeDetector, null);
	}

	/**
	 * @param fakeDetector
	 * @param pSCDetail Special-purpose detail data. Set null when it is unnecessary.
	 * @param context
	 */
	public SmartCapture4Fdu08a(FakeDetect fakeDetector, SMART_CAPTURE3_DETAIL pSCDetail, Context context)
	{
		mContext = context;
		InitMembers(fakeDetector, pSCDetail);
	}

	/**
	 * Initialize
	 * @param fakeDetector
	 * @param pSCDetail Special-purpose detail data. Set null when it is unnecessary.
	 */
	public void InitMembers(FakeDetect fakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		 m_pFakeDetector =  fakeDetector;
		 m_pSCDetail = pSCDetail;
		 m_iInitBrightness = 0;
		 m_bStatusOfLed = false;
		 m_bStatusOfIr = false;
		 m_bLedOn = false;
		 m_bIsLiveFinger  = false;
		 m_bUseDCaptureCommand = false;
		 // The sensor, fake brightness and device id all come from fakeDetector, so it must not be
		 // null.
		 m_pFDU =  m_pFakeDetector.GetFDU();
		 m_iInitBrightness =  m_pFakeDetector.GetFakeBrightness();
		 m_bSetInitBrightnessForCapture = true ;
		 m_nDeviceId =  m_pFakeDetector.GetDeviceId();
		 m_nCaptureNo = 0;
		 m_bSingleCapture = true;
	}

	public void close()
	{
		m_pSCDetail = null;
	}
	
	/**
	 * Records the current touch state as the baseline IsLiveFinger compares against, and always
	 * returns 0 because the touch-chip return code is not checked. At level 0 the LED goes on at
	 * once; at higher levels it stays off until IsLiveFinger finds a finger.
	 */
	public long Start(int fakeDetectLevel, boolean bUseDCapture)
	{
		boolean				bIsTouched;
		boolean[] pbTouched = new boolean[1];
		
	    m_bUseDCaptureCommand =  bUseDCapture;
	    m_bSetInitBrightnessForCapture = true;

	    m_pFDU.getStatusOfTouchChip(pbTouched);
	    bIsTouched = pbTouched[0];

	    m_bIsLiveFinger =  bIsTouched;
	    if (fakeDetectLevel == FAKE_DETECTION_LEVEL_0) {
	         SetLedOn(true);
		} else{
	         SetLedOn(false);
	    }

	    m_nCaptureNo = 0;

	    return 0;
	}
	
	public long End()
	{
		// Turn off the led.
		SetLedOn(false);
		
		return 0; 
	}

	/**
	 * Sends a command only when the requested state differs from m_bLedOn, and updates the cache
	 * only on a zero return. For example, if turning the LED on fails, m_bLedOn stays false and
	 * the next SetLedOn(true) tries again.
	 */
	public long SetLedOn(boolean bOnOff)
	{
		long lReturnCode = 0;
	    	    
		if (bOnOff !=  m_bLedOn)
		{
		      lReturnCode =  m_pFDU.setLedOnEx(bOnOff);
		      if (lReturnCode == 0)
		    	  m_bLedOn = bOnOff;
		 }

		 return lReturnCode;
	}
	
	/**
	 * Results come back through one-element arrays. iFingerBrightness always receives -1 because
	 * nothing changes iScapturedBrightness. A level below 0 matches neither branch, so the method
	 * reports no finger with code 0.
	 */
	private boolean IsLiveFinger(int fakeDetectLevel, int iInitialBrightness, boolean bFinalize, boolean[] pbNeedToSetBrightness, int [] iFingerBrightness, long[] iReturnCode)
	{
		long				lReturnCode = 0;
	    boolean 				bIsTouched=false;
	    boolean				bNeedToSetBrightness = false;
	    int[] iScapturedBrightness = new int[1];
	    iScapturedBrightness[0] = -1;
	    
	    // check the finger existence and determine the lighting brightness
	   if (fakeDetectLevel == FAKE_DETECTION_LEVEL_0){        // no fake detection at all.

		     // Level 0 assumes a finger and asks for the brightness to be set only when bFinalize
		     // is true.
		     bIsTouched = true;
		     if (bFinalize)
		    		 bNeedToSetBrightness = true;
	    }
	    else if (fakeDetectLevel >= FAKE_DETECTION_LEVEL_1){   // check the finger existence with the touch chip.

		 	boolean pbTouched[] = new boolean[1];
	        lReturnCode =  m_pFDU.getStatusOfTouchChip(pbTouched);
	        bIsTouched = pbTouched[0];
	        
	        // if there is no finger, stop capture now.
		     if (lReturnCode == 0){
		          if (bIsTouched)
			         {         
		        	  	// Brightness is needed on finalize or when a finger has just arrived. For
		        	  	// example, if Start saw no finger (m_bIsLiveFinger false) and the chip now
		        	  	// reports touched, bNeedToSetBrightness becomes true.
		        	  	if (bFinalize || bIsTouched != m_bIsLiveFinger){
		                		 bNeedToSetBrightness = true;
		         			}
			         }
			         else
			         {
			        	 // A successful query with no finger becomes error 57, and GetImage then
			        	 // skips the capture.
			        	 lReturnCode = 57;
			         }
		     }

		     if ( m_pFDU.HowToDetectFinger() == 2)
		     {        
			      // Sends the cached LED state straight to the sensor, bypassing the change check
			      // in SetLedOn.
			      m_pFDU.setLedOnEx(m_bLedOn);
			 }

		     // Saves the new state as the baseline for the next call's arrival check.
		     m_bIsLiveFinger =  bIsTouched;
		     if (lReturnCode == 0){
		        	 SetLedOn(true);
		     }
	    }
	    
	    // return the values
	    if (pbNeedToSetBrightness != null){
	        pbNeedToSetBrightness[0] = bNeedToSetBrightness;
	    }
	    if (iFingerBrightness != null){
	    	iFingerBrightness[0] = iScapturedBrightness[0];
	    }
	    if (iReturnCode != null){
	    	iReturnCode[0] = lReturnCode;
	    }
	    
	    return  bIsTouched;
	}
	
	/**
	 * At levels below 1 the chip is not queried, and the result is touched with code 0.
	 */
	public long GetStatusOfTouchChip(int fakeDetectLevel, boolean[] pbIsTouched)
	{
		long 		lReturnCode;
		boolean[] 		pbTouched = new boolean[1];
		pbTouched[0] = true;
	
	    if (fakeDetectLevel >= FAKE_DETECTION_LEVEL_1){
	    	lReturnCode =  m_pFDU.getStatusOfTouchChip(pbTouched);
	    }
		else
	    {
	        lReturnCode = 0;
	        pbTouched[0] = true;
	    }

	    if (pbIsTouched != null)
	    {
	    	pbIsTouched[0] = pbTouched[0];   
	    }

	    return lReturnCode;
	}
	
	
	
	/**
	 * CaptureImage
	 *
	 * @param	fakeDetectLevel		capture mode
	 * @param	pImage				buffer for captured image
	 * @param	bLed				led mode for scanner
	 * @param	bHeader				flag for including header data
	 * @param	iImageSize			captured image size
	 * @param	iRotationAngle		rotation angle of captured image
	 * @param	bExecuteDialogProc	non-blocking mode
	 * @return	error code, 0 on success
	 */
	public long CaptureImage(int fakeDetectLevel, byte pImage[], boolean bLed, boolean bHeader,
	        int[] iImageSize, int[] iRotationAngle, boolean[] bExecuteDialogProc)
	{
		long     nRetCode = 0;
		boolean			bIsTouched = false;	   
		boolean[] pbTouched = new boolean[1];
		// The sensor fills pImage and the size, rotation and dialog outputs; the finger check
		// below runs only after a successful capture.
		nRetCode =  m_pFDU.captureImage(pImage, bLed, bHeader,  iImageSize, iRotationAngle, bExecuteDialogProc);
	    if (nRetCode == 0)
	    {                
		     // Counted before the finger check, so a capture that ends in 57 still counts.
		     m_nCaptureNo++;
		     // 2: the finger is detected by capturing
		     if ( m_pFDU.HowToDetectFinger() == 2)
		     {
		        bIsTouched = true;
		     }
		     else
		     {
		        // The touch-chip code replaces the capture result, so a failed query is returned
		        // even though an image was taken.
		        nRetCode = GetStatusOfTouchChip(fakeDetectLevel, pbTouched);
		        bIsTouched = pbTouched[0];
		     }

		      if (!bIsTouched)
		      {
		    	  // A good image with no finger present is still reported as 57.
		    	  nRetCode = 57; 
		      }
	     }
	    
	    return nRetCode;
	}

	 /**
		 * CaptureNormalImage
		 *
		 * @param	fakeDetectLevel			capture mode
		 * @param	pImage					buffer for captured image
		 * @param	iInitialBrightness		initial brightness value
		 * @param	lInitialExposure		initial exposure value
		 * @param	bNeedToSetBrightness	passed to the capture as its header flag
		 * @param	bLed					led mode for scanner
		 * @return	error code, 0 on success
		 */
	public long CaptureNormalImage(int  fakeDetectLevel, byte[] pImage, int iInitialBrightness,
	    			long lInitialExposure, boolean bNeedToSetBrightness, boolean bLed)
	{
		long	nRetCode = 0;
		long	lCaptureTime = 0;
		int[]			iImageSize = new int[1];	
		int[]				iRotationAngle = new int[1];
		boolean[]			bExecuteDialogProc = new boolean[1];
										
		iImageSize[0] = 0;
		iRotationAngle[0] = 0;
		bExecuteDialogProc[0] = false;
		if (m_pSCDetail != null)
		{
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = 0;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = 0;
			m_pSCDetail.line_diff_max = 0;
		}
		// Check for a finger and its liveness first
		if(fakeDetectLevel > 1)
		{
			m_pFDU.setBrightnessEx(50, false);
			m_pFDU.dumpFrame();
			nRetCode = CaptureImage(fakeDetectLevel, pImage, bLed, bNeedToSetBrightness, iImageSize, iRotationAngle, bExecuteDialogProc);
			if( !isFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, pImage, fakeDetectLevel))
			{
				return 57;
			}

			if(nRetCode != 0 || m_nlfdEngine == null)
				return nRetCode;
			long lRes = CheckNexLiveness(pImage,iImageSize[0], iRotationAngle[0] );
			if(lRes != 0)
				return lRes;
		}

		// Init value of necessary 
		if (m_bSetInitBrightnessForCapture)
	    {
		     // Device id 17 is set by brightness; all other devices are set by exposure.
		     if ( m_nDeviceId == 17)
		     	m_pFDU.setBrightnessEx(iInitialBrightness, false);
		     else
		     	m_pFDU.setExposureEx(lInitialExposure, 0);
		     
		     // Replaces the caller's flag, so the header flag is true only for the first capture
		     // since the counter was reset.
		     bNeedToSetBrightness = (m_nCaptureNo == 0);
		     // Stops the initial value from being applied again on later calls until Start or
		     // CaptureSmartImage sets the flag.
		     m_bSetInitBrightnessForCapture = false;
	    }
	
	    // Capture the fingerprint image.		   		    		    
	    lCaptureTime = System.currentTimeMillis();
	    nRetCode = CaptureImage(fakeDetectLevel, pImage, bLed, bNeedToSetBrightness, iImageSize, iRotationAngle, bExecuteDialogProc);
	    lCaptureTime = System.currentTimeMillis() - lCaptureTime;
	    if (m_pSCDetail != null)
	    {
	    	m_pSCDetail.error_code = nRetCode;
	    }
	    
	    return nRetCode;
	}

	/**
	 *CaptureSmartImage
	 *  
	 * @param	nlfdEngineInfo		liveness detector
	 * @param	fakeDetectLevel		Capture mode
	 * @param	pImage				buffer for captured image
	 * @param	iInitialBrightness	Initial brightness value
	 * @param	iGrayCorrection		Gray Quality
	 * @param	bLed				led mode for scanner
	 * @return	error code, 0 on success
	 */	
	public long CaptureSmartImage(NexLiveFingerDetector nlfdEngineInfo, int  fakeDetectLevel, byte[] pImage, int iInitialBrightness,
	    			int iGrayCorrection, boolean bLed)
	{


		long    nRetCode = 0;
		long	lCaptureTime = 0;
		int[]				iRotationAngle = new int[1];
		iRotationAngle[0] = 0;
		boolean 				bNeedToSetBrightness = false;
	    boolean[]			bExecuteDialogProc = new boolean[1];		
		boolean				bBrightnessWasSet = false;
	
		int					iInitBrightness = m_iInitBrightness;		
		int[]				iImageSize = new int[1];
		iImageSize[0] = 0;
		boolean[]		 bBrightnessWasSaved = new boolean[1];
		bBrightnessWasSaved[0] = true;	
	
		if (m_pSCDetail != null)
	    {	
	    	m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = m_iInitBrightness;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = 0;
			m_pSCDetail.line_diff_max = 0;
	    }		
			    
	    // Check for a finger and its liveness first
		if(fakeDetectLevel > 1)
		{
			// 50 is the brightness of this first capture and, unless the initial brightness is set
			// again below, the starting value passed to GetSmartBrightness.
			iInitBrightness = 50;
			m_pFDU.setBrightnessEx(iInitBrightness, false);
			// The header flag is false for this check capture; the brightness of 50 stays the
			// starting value unless the block below restores the initial brightness.
			nRetCode = CaptureImage(fakeDetectLevel, pImage, bLed, false, iImageSize, iRotationAngle, bExecuteDialogProc);

			if(!m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, pImage, fakeDetectLevel))
			{
				return 57;
			}

			if(nRetCode != 0 || nlfdEngineInfo == null)
				return nRetCode;
			long lRes = CheckNexLiveness(pImage,SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE );
			if(lRes != 0)
				return lRes;
		}
	
		// Init value of necessary 
	    if (m_bSetInitBrightnessForCapture)
	    {						
			// Also true on every call after a non-negative smart brightness, so each such capture
			// starts again from m_iInitBrightness. The header flag is set for the capture that
			// follows.
			nRetCode = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
			iInitBrightness = m_iInitBrightness;
	    	bNeedToSetBrightness = true;
	    }
	    	
	    // Capture the finger image
	    if (nRetCode == 0)
	    {	
			lCaptureTime = System.currentTimeMillis();
			nRetCode = CaptureImage( fakeDetectLevel, pImage, bLed, bNeedToSetBrightness, iImageSize, iRotationAngle, bExecuteDialogProc);
			lCaptureTime = System.currentTimeMillis() - lCaptureTime;
		}
		//Compute the gray scale value.
		if (nRetCode == 0)
		{                
			// Overwrites the caller's iGrayCorrection, which from GetImage is always -1, with the
			// gray quality of the image just taken.
			iGrayCorrection = m_pFakeDetector.GetGrayQuality(iImageSize[0], iRotationAngle[0], pImage, bExecuteDialogProc[0]);
			if( nRetCode == 0)
		  	{
				if (m_pSCDetail != null)
			  	{	
					// number_of_captures was reset to 0 above, so the first capture goes into slot
					// 0 and the second into slot 1.
					int iCaptureIndex = m_pSCDetail.number_of_captures;	
			    	m_pSCDetail.gray_quality = iGrayCorrection;
			    	m_pSCDetail.capture_times[iCaptureIndex] = lCaptureTime;
			    	m_pSCDetail.number_of_captures++;
			  	}
			}
	    }
	    		
		if (nRetCode == 0)
		{
			// Compute the smart brightness
			int	  dwSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayCorrection,  iInitBrightness, m_iInitBrightness, bBrightnessWasSaved[0]);
			if (m_pSCDetail != null)
			{
		    	m_pSCDetail.smart_brightness = dwSmartBrightness;
		  	}
							
			// A negative result means no second capture, and the next call keeps the current
			// sensor brightness instead of restoring m_iInitBrightness.
			if ( dwSmartBrightness >= 0 )
		  	{
				m_bSetInitBrightnessForCapture = true;
				// Set the smart brightness value
				nRetCode = m_pFDU.setBrightnessEx(dwSmartBrightness,false);
				bBrightnessWasSet = true;			
			}
			else
			{	
				m_bSetInitBrightnessForCapture = false;
			}			    
		   			    
		    if (bBrightnessWasSet && nRetCode == 0)
		    {	    	
				// Capture image with a brightness
				lCaptureTime = System.currentTimeMillis();										  
				// The second capture always sets the header flag, so the image carries the
				// brightness just applied.
				nRetCode = CaptureImage( fakeDetectLevel, pImage, bLed, true, iImageSize, iRotationAngle, bExecuteDialogProc);
				lCaptureTime = System.currentTimeMillis() - lCaptureTime;
			
			    if (nRetCode == 0)
			    {	
					if (m_pSCDetail != null)
					{
						int iCaptureIndex = m_pSCDetail.number_of_captures;
						m_pSCDetail.capture_times[iCaptureIndex] = lCaptureTime;
						m_pSCDetail.number_of_captures++;
					}				    
			    }
		    }	
	    }
	    
	    if (m_pSCDetail != null)
		{
			m_pSCDetail.error_code = nRetCode;
		}
							
		return nRetCode;
	}					
									
	/**
	 * DumpFrame - dumps a frame unless the D-capture command is used
	 */
	public void DumpFrame()
	{
	    if (!m_bUseDCaptureCommand){
	        m_pFDU.dumpFrame();
	    }
	}

	public long GetImage(NexLiveFingerDetector nlfdEngineInfo, byte[] pImage, int fakeDetectLevel, int iInitialBrightness,
	    			long lInitialExposure, boolean bFingerFinalize, boolean bLed, boolean bSmartCapture)
	{
		boolean[]				bNeedToSetBrightness = new boolean[1];
		int[] 				iFingerBrightness = new int[1];
		long[]  				iReturnCode = new long[1];
		iReturnCode[0] = 0;
		iFingerBrightness[0] = -1;
		bNeedToSetBrightness[0] = false;	
		// Must be stored before either capture path runs, because CheckNexLiveness reads the field
		// rather than the argument.
		m_nlfdEngine = nlfdEngineInfo;
		
		// Check for a live finger
		if (IsLiveFinger(fakeDetectLevel, iInitialBrightness, bFingerFinalize, bNeedToSetBrightness, iFingerBrightness, iReturnCode) )
		{
						
			if (bSmartCapture)
				iReturnCode[0] = CaptureSmartImage(nlfdEngineInfo,fakeDetectLevel, pImage, iInitialBrightness, iFingerBrightness[0], bLed);
			else
				iReturnCode[0] = CaptureNormalImage(fakeDetectLevel, pImage, iInitialBrightness, lInitialExposure, bNeedToSetBrightness[0], bLed);			
			
			// Off LED, if necessary.
			if(fakeDetectLevel >= FAKE_DETECTION_LEVEL_1)
			{
				SetLedOn(false);
			}	    
		}
		else
		{			
			// With no finger, the capture counter restarts, so the next CaptureNormalImage counts
			// as a first capture. The returned code is the one IsLiveFinger set, which is 57 for
			// no finger.
			m_nCaptureNo = 0;
		}
						
		return iReturnCode[0];
								
	}
		

	public long CheckNexLiveness(byte[] image, int nWidth, int nHeight)
	{
		// Returns 63 when no engine is set, 62 when IsFake reports a fake, and 0 otherwise; the
		// score written into score_io is discarded.
		if (m_nlfdEngine == null) return 63;

		double[] score_io = {0};

		boolean bRet = m_nlfdEngine.IsFake(image, nWidth, nHeight, score_io);
		if (bRet) {
			return 62;
		}

		return 0;
	}

	private boolean isFingerprintImage(long nWidth, long nHeight, byte[] rawImage, long nSecurityLevel){
		return true;
	}
		
}
