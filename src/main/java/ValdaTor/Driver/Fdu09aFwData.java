/*
 * Reads a sensor's calibration record from the device as one packed byte block. It unpacks the
 * block field by field into FW_DATA_INTERNAL, then converts that into the caller-facing FW_DATA,
 * with float cross points and a 9-bit blend curve. The raw block is kept in the shared buffer
 * field and also written to a "<serial>.cfg" file in the app's files directory; WriteFWFile can
 * read that file back into the same buffer. Read(boolean[]) is the entry point: it goes through
 * Read(FW_DATA, boolean[]) and then Read(FW_DATA_INTERNAL), and only on success replaces the
 * fields of the held FW_DATA.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Fdu09aFwData
{
	//
	// SERIAL NUMBER OFFSET AND LENGTH
	//
	private static final short MAP_ADDR_SERIALNUMBER = (0x2500); // 9472
	private static final int SGDEV_SN_LEN = 15;

	//
	// LED DATA
	private static final short MAP_ADDR_LED_DATA = (0x251E); 
	
	//
	// USER SPACE
	//
	private static final short MAP_ADDR_USER_SPACE = (0x2500 + 46);

	//
	// FW DATA version
	private static final int FW_DATA_VERSION = 0;

	//
	// IMAGE WIDTH / HEIGHT
	//
	public static final int BACKGROUND_IMAGE_HEIGHT  = 125;
	/**
	 * The background image is stored and indexed as
	 * [BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT], so the record holds 200 runs of 125
	 * bytes, 25000 bytes in all.
	 */
	public static final int BACKGROUND_IMAGE_WIDTH  = 200;

	//
	// cross points grid
	private static final int XBOX = 40;
	private static final int YBOX = 50;

	private static final int WBOX = 10;
	private static final int HBOX = 10;
	/**
	 * The grid has one more point than boxes on each axis: 41 points across and 51 down, 2091
	 * points in total, each visited in the same row-major order by Read and ConvertToPoint.
	 */
	private static final int XPOINT = XBOX + 1;
	private static final int YPOINT = YBOX + 1;

	//
	// BLC configuration
	//
	private static final int BLC_NUM_OF_REGIONS = 16;
	private static final int BLC_MAX_EXPOSURE_TIME = 1250;

	private static final int BLC_OFFSET_PRECISION = 100;

	private static final int SIZE_OF_BLEND_CURVE = 256;

	/////////////////////////////////////////////////////////////////
	// Lower part enhancement table
	///////////////////////////////////////////////////////////////
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;

	private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
	private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
	private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 5;

	private static final int FWDATA_DEFAULT_GAIN_VALUE = 8;
	
	
	

	/**
	 * Fixed-point number packed as a 2-byte integer part followed by a 1-byte fraction in
	 * hundredths; ConvertToPoint turns it into integer + fraction/100.
	 */
	private static class DECIMAL_
	{
		short integer;  // 2bytes
		byte fraction;  // 1byte
		
		public static int length()
		{
			return DataConversion.shortLength + DataConversion.byteLength;
		}
	}

	/**
	 * An x then y pair of DECIMAL_ values, 6 bytes in the record, the on-device form of one cross
	 * point.
	 */
	private static class DECIMAL_POINT
	{
		DECIMAL_ x = new DECIMAL_();
		DECIMAL_ y = new DECIMAL_();
		
		public DECIMAL_POINT(){}
		
		public static int length()
		{
			return DECIMAL_.length() * 2;
		}
	}
	

	/**
	 * Float form of a cross point used by FW_DATA; it is never parsed from the buffer and is only
	 * filled by ConvertToPoint.
	 */
	private static class Point_
	{
		float x; // 4bytes
		float y; // 4bytes
		
		public static int length()
		{
			return DataConversion.floatLength * 2;
		}
	}
	
	/**
	 * Four shorts in record order x, y, width, height, 8 bytes in all.
	 */
	public static class SENSOR_WINDOW
	{
		short x; // 2bytes
		short y; // 2bytes
		short width; // 2bytes
		short height; // 2bytes
		
		public static int length()
		{
			return DataConversion.shortLength * 4;
		}
	}

	private static class SHARPNESS
	{
		byte max;
		byte min;
		byte level;
		
		public static int length()
		{
			return DataConversion.byteLength * 3;
		}

	}

	/**
	 * In the record pos (2 bytes) comes before level (1 byte), 3 bytes together.
	 */
	private static class LOWER_PART_ENHANCEMENT
	{
		short pos;
		byte level;
		
		public static int length()
		{
			return DataConversion.byteLength + DataConversion.shortLength;
		}
	}

	/**
	 * Caller-facing form of the record, with float cross points and the blend curve unpacked to
	 * 256 shorts, so its layout doesn't match the bytes read from the device; in this class it is
	 * filled only by copying from FW_DATA_INTERNAL.
	 */
	public class FW_DATA
	{
		short version;
		int reserved; // 4bytes
		SENSOR_WINDOW window = new SENSOR_WINDOW();

		Point_ cross_points[][] = new Point_[YPOINT][XPOINT];
		
		byte background_image[][];

		short blend_curve[];

		short exposure_time; // 2byte
		short mean_value_blend; // 2byte
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		short gain_value; // 2byte
		short min_gray_bkimage; // 2byte
		short checksum; // 2byte

		public FW_DATA()
		{
			for (int y = 0; y < YPOINT; y++)
			{
				for (int x = 0; x < XPOINT; x++)
					cross_points[y][x] = new Point_();
			}
			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve = new short[SIZE_OF_BLEND_CURVE];

			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}

		public int length()
		{
			// This counts 8 bytes per point instead of 6, giving 42267 in total, which differs
			// from the device record size.
			return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length()
					+ Point_.length() * YPOINT * XPOINT + BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT * DataConversion.byteLength 
					+ DataConversion.shortLength + DataConversion.shortLength + SIZE_OF_BLEND_CURVE * DataConversion.shortLength
					+ LOWER_PART_ENHANCEMENT.length() + DataConversion.shortLength + DataConversion.shortLength
					+ DataConversion.shortLength;
		}
	}
	
	/**
	 * Mirrors the byte layout of the device record in the order Read parses it; the blend curve
	 * stays split into 32 bytes of packed high bits and 256 low bytes.
	 */
	private class FW_DATA_INTERNAL
	{
		short version;   // 2bytes
		int reserved;  // 4bytes
		SENSOR_WINDOW window;
		DECIMAL_POINT cross_points[][];
		byte background_image[][];
		short exposure_time;  // 2bytes
		short mean_value_blend; // 2bytes
		byte[] blend_curve_high_bits; // 1bit * 256
		byte[] blend_curve_low_bytes; // 1byte * 256
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		short gain_value;  // 2bytes
		short min_gray_bkimage; // 2bytes
		short checksum;  // 2bytes
		
		private FW_DATA_INTERNAL()
		{
			window = new SENSOR_WINDOW();
			cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
			for(int i = 0 ; i < YPOINT ; i++)
				for(int j = 0 ; j < XPOINT ; j++)
					cross_points[i][j] = new DECIMAL_POINT();
			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve_high_bits = new byte[SIZE_OF_BLEND_CURVE / 8];
			blend_curve_low_bytes = new byte[SIZE_OF_BLEND_CURVE];
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}
		
		/**
		 * Sums the packed field sizes: with 2-byte shorts, 4-byte ints and 1-byte bytes this is 14
		 * + 2091*6 + 25000 + 4 + 32 + 256 + 3 + 6 = 37861 bytes, the size of the buffer Read fills
		 * and of the CompressibleDevice block.
		 */
		public int length()
		{
			return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() 
				+ DECIMAL_POINT.length() * YPOINT * XPOINT + BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT * DataConversion.byteLength
				+ DataConversion.shortLength + DataConversion.shortLength + DataConversion.byteLength * SIZE_OF_BLEND_CURVE / 8 
				+ DataConversion.byteLength * SIZE_OF_BLEND_CURVE + LOWER_PART_ENHANCEMENT.length()
				+ DataConversion.shortLength + DataConversion.shortLength + DataConversion.shortLength;	
		}
	}
	

	private FW_DATA_INTERNAL m_fwDataInternal = new FW_DATA_INTERNAL();
	private FW_DATA m_fwData;
	private boolean m_isWritableToDevice;
	private CompressibleDevice m_device;
	/**
	 * Serial number bytes, 16 of them, used only to name the cache file.
	 */
	byte [] m_deviceSN;
	private Context mContext;
	/**
	 * Raw record from the last Read(FW_DATA_INTERNAL) and null until then; WriteFWFile both writes
	 * it out and reads into it, so a download needs Read to have allocated it first.
	 */
	byte[] buffer;
	
	/**
	 * Both arrays must already be YPOINT by XPOINT with every element allocated, because values
	 * are written into existing Point_ objects. Example: integer 12 and fraction 34 give 12.34;
	 * integer -3 and fraction 50 give -2.5, as the fraction is added. The fraction is a signed
	 * byte, so a stored byte above 127 reads as negative.
	 */
	private void ConvertToPoint(DECIMAL_POINT[][] dcPoints, Point_[][] flPoints)
	{ 
		for(int j = 0 ; j < YPOINT ; j++)
		{
			for(int i = 0 ; i < XPOINT ; i++)
			{
				flPoints[j][i].x = dcPoints[j][i].x.integer + (dcPoints[j][i].x.fraction / (float)100);
				flPoints[j][i].y = dcPoints[j][i].y.integer + (dcPoints[j][i].y.fraction / (float)100);
			}
		}
	}
	
	/**
	 * deviceSN must hold at least 16 bytes. The first 16 are copied, so later changes to the
	 * caller's array don't alter the file name. The device wrapper is sized from the internal
	 * record length, 37861 bytes.
	 */
	public Fdu09aFwData(ISensor device, byte[] deviceSN, Context context)
	{
		m_device = new CompressibleDevice(device, m_fwDataInternal.length());
		m_deviceSN = new byte[16];
		for(int i = 0 ; i < 16 ; i++)
			m_deviceSN[i] = deviceSN[i];
		m_fwData = new FW_DATA();
		mContext = context;
	}
	
	/**
	 * Reads into a fresh FW_DATA, so a failed read leaves m_fwData untouched. On success the
	 * temporary's arrays and objects are handed to m_fwData by reference, not copied.
	 */
	public boolean Read(boolean[] bError)
	{
		FW_DATA tempFwData = new FW_DATA();
		boolean success = Read(tempFwData, bError);
		if(success)
		{
			m_fwData.version = tempFwData.version;
			m_fwData.reserved = tempFwData.reserved;
			m_fwData.window = tempFwData.window;
			m_fwData.cross_points = tempFwData.cross_points;
			m_fwData.background_image = tempFwData.background_image;
			m_fwData.exposure_time = tempFwData.exposure_time;
			m_fwData.mean_value_blend = tempFwData.mean_value_blend;
			m_fwData.blend_curve = tempFwData.blend_curve;
			m_fwData.lower_part_enhancement = tempFwData.lower_part_enhancement;
			m_fwData.gain_value = tempFwData.gain_value;
			m_fwData.min_gray_bkimage = tempFwData.min_gray_bkimage;
			m_fwData.checksum = tempFwData.checksum;
		}
		return success;
	}

	/**
	 * Rebuilds each 9-bit blend value: bit 8 comes from byte i/8 of the high bits, taken most
	 * significant bit first, and bits 0-7 from low byte i. Example i = 10: byte 1, bit 7-2 = 5; if
	 * that bit is set and low byte 10 is 0x2A, the value is 0x12A = 298. Results range from 0 to
	 * 511, and blend_curve must hold at least 256 entries.
	 */
	public boolean Read(FW_DATA_INTERNAL fwDataInternal, short[] blend_curve)
	{
		for (int i = 0; i < SIZE_OF_BLEND_CURVE; i++)
		{
			int number = i / 8;
			int number2 = i % 8;
			byte val = fwDataInternal.blend_curve_high_bits[number];
			// The & 0xFF keeps a low byte above 127 from sign-extending over the high bit.
			blend_curve[i] = (short) ((((val >> (7 - number2)) & 0x1) << 8)
					| (fwDataInternal.blend_curve_low_bytes[i] & 0xFF));
		}
		return true;
	}

	/**
	 * Allocates a fresh FW_DATA_INTERNAL on each call, so no parsed state carries over between
	 * reads apart from the buffer field.
	 */
	public boolean Read(FW_DATA fwData, boolean[] bError)
	{
		FW_DATA_INTERNAL fwDataInternal = new FW_DATA_INTERNAL();
		boolean success = Read(fwDataInternal);
		if(success)
		{
			success = CopyFwDataInternalToFwData(fwData, fwDataInternal);
		}
		return success;
	}

	/**
	 * Returns false only when an argument is null. Background rows are shared with fwDataInternal
	 * rather than copied. The cross points and blend curve are written into fwData's existing
	 * arrays, which must be sized as FW_DATA's constructor makes them.
	 */
	public boolean CopyFwDataInternalToFwData(FW_DATA fwData, FW_DATA_INTERNAL fwDataInternal)
	{
		if(fwData == null || fwDataInternal == null)
			return false;
		
		fwData.version = fwDataInternal.version;
		fwData.reserved = fwDataInternal.reserved;
		fwData.window.x = fwDataInternal.window.x;
		fwData.window.y = fwDataInternal.window.y;
		fwData.window.width = fwDataInternal.window.width;
		fwData.window.height = fwDataInternal.window.height;
		ConvertToPoint(fwDataInternal.cross_points, fwData.cross_points);
		for(int i = 0 ; i < fwDataInternal.background_image.length ; i++)
			fwData.background_image[i] = fwDataInternal.background_image[i]; 
		fwData.exposure_time = fwDataInternal.exposure_time;
		fwData.mean_value_blend = fwDataInternal.mean_value_blend;
		Read(fwDataInternal, fwData.blend_curve);
		fwData.checksum = fwDataInternal.checksum;
		fwData.lower_part_enhancement.pos = fwDataInternal.lower_part_enhancement.pos;
		fwData.lower_part_enhancement.level = fwDataInternal.lower_part_enhancement.level;
		fwData.gain_value = fwDataInternal.gain_value;
		fwData.min_gray_bkimage = fwDataInternal.min_gray_bkimage;
		return true;
	}
	
	/**
	 * With bUpload true it writes the whole buffer to the cache file, replacing any earlier one.
	 * With bUpload false it reads dwFileSize bytes of that file into buffer, returning false when
	 * the file is missing or shorter.
	 */
	boolean WriteFWFile(byte[] dwFileName, int dwFileSize, boolean bUpload)
	{
		
		boolean bRetVal = true;
		FileOutputStream fos = null;
		FileInputStream fs = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		
		String file = ""; 
		// The serial-number bytes, decoded with the platform default charset and without the
		// terminating zero (a file name can't hold one), build "<serial>.cfg" in the app's files
		// directory.
		file += new String(m_deviceSN).trim();
		file += ".cfg";
		File f = new File(mContext.getFilesDir(), file);

		if (!bUpload) // download
		{
			if (f.exists())
			{
				try
				{
					fs = new FileInputStream(f);
					bis = new BufferedInputStream(fs);
					// A file shorter than the expected record is rejected rather than partly
					// loaded.
					if (f.length() >= dwFileSize)
						bis.read(buffer, 0, dwFileSize);
					else
						bRetVal = false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				try
				{
					bis.close();
					fs.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				bRetVal = false;
				Log.d("Fdu09aFwData", "config file not exist!");
			}
		}
		else
		{
			try
			{
				fos = new FileOutputStream(f);
				bos = new BufferedOutputStream(fos);
				bos.write(buffer);
				bos.close();
				fos.close();
			}
			catch (Exception e)
			{
				bRetVal = false;
				e.printStackTrace();
			}
		}

		return bRetVal;
	}
	
	/**
	 * Fetches the record through m_device into a new buffer sized to fwDataInternal.length() and
	 * treats a zero result as success. It then walks headerOffset through the fields in layout
	 * order, so each field's offset depends on every field before it; adding or moving a field
	 * means changing both this walk and length().
	 */
	boolean Read(FW_DATA_INTERNAL fwDataInternal)
	{
		boolean bRetVal = false;

		int dwFwDataSize = fwDataInternal.length();
		buffer = new byte [dwFwDataSize];
		long dwReadResult = 0;
		
		dwReadResult = m_device.WriteFWData(0, buffer, dwFwDataSize, false);
		if (dwReadResult == 0L)
		{
			byte[] headerBlock = buffer;
			int headerOffset = 0;
			byte[] tempBytes = null;
			
			headerOffset = 0;
			// Multi-byte fields are passed to DataConversion with their bytes reversed from buffer
			// order, the same convention for the int and every short below.
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.version = DataConversion.toShort(tempBytes); // convert byte[2] to short
			headerOffset += DataConversion.shortLength;
			
			tempBytes = new byte[] { headerBlock[headerOffset + 3], headerBlock[headerOffset + 2], headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.reserved = DataConversion.toInt(tempBytes);
			headerOffset += DataConversion.intLength;
			
			SENSOR_WINDOW tempWindow = fwDataInternal.window; 
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			tempWindow.x = DataConversion.toShort(tempBytes);
			tempBytes = new byte[] { headerBlock[headerOffset + 3], headerBlock[headerOffset + 2], };
			tempWindow.y = DataConversion.toShort(tempBytes);
			tempBytes = new byte[] { headerBlock[headerOffset + 5], headerBlock[headerOffset + 4], };
			tempWindow.width = DataConversion.toShort(tempBytes);
			tempBytes = new byte[] { headerBlock[headerOffset + 7], headerBlock[headerOffset + 6], };
			tempWindow.height = DataConversion.toShort(tempBytes);
			headerOffset += SENSOR_WINDOW.length();
			
			// Each point takes 6 bytes: x integer at +0..1, x fraction at +2, y integer at +3..4,
			// y fraction at +5. Points start at offset 14 and are stored row by row, 41 per row.
			for (int dwY = 0; dwY < YPOINT; dwY++)
			{
				for (int dwX = 0; dwX < XPOINT; dwX++)
				{
					tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
					fwDataInternal.cross_points[dwY][dwX].x.integer = DataConversion.toShort(tempBytes);
					fwDataInternal.cross_points[dwY][dwX].x.fraction = buffer[headerOffset + 2];
					
					tempBytes = new byte[] { headerBlock[headerOffset + 4], headerBlock[headerOffset + 3], };
					fwDataInternal.cross_points[dwY][dwX].y.integer = DataConversion.toShort(tempBytes);
					fwDataInternal.cross_points[dwY][dwX].y.fraction = buffer[headerOffset + 5];
					
					headerOffset += DECIMAL_POINT.length();
				}
			}
			// The image starts at offset 12560 and is copied byte for byte into 200 rows of 125.
			for (int dwY = 0; dwY < BACKGROUND_IMAGE_WIDTH; dwY++)
			{
				for (int dwX = 0; dwX < BACKGROUND_IMAGE_HEIGHT; dwX++)
				{
					fwDataInternal.background_image[dwY][dwX] = buffer[headerOffset++];
				}
			}

			// With the sizes above, exposure_time sits at offset 37560 and mean_value_blend at
			// 37562.
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.exposure_time = DataConversion.toShort(tempBytes);
			headerOffset += DataConversion.shortLength;
			
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.mean_value_blend = DataConversion.toShort(tempBytes);
			headerOffset += DataConversion.shortLength;
			
			// 32 bytes of high bits start at 37564, then 256 low bytes at 37596;
			// Read(FW_DATA_INTERNAL, short[]) recombines them later.
			for(int dwI = 0 ; dwI < SIZE_OF_BLEND_CURVE / 8 ; dwI++)
			{
				fwDataInternal.blend_curve_high_bits[dwI] = buffer[headerOffset++];
			}
			for(int dwI = 0 ; dwI < SIZE_OF_BLEND_CURVE ; dwI++)
			{
				fwDataInternal.blend_curve_low_bytes[dwI] = buffer[headerOffset++];
			}
			
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.lower_part_enhancement.pos = DataConversion.toShort(tempBytes);
			headerOffset += DataConversion.shortLength;
			
			fwDataInternal.lower_part_enhancement.level = buffer[headerOffset++];
			
			
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.gain_value = DataConversion.toShort(tempBytes);
			headerOffset += DataConversion.shortLength;
			
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.min_gray_bkimage = DataConversion.toShort(tempBytes);
			headerOffset += DataConversion.shortLength;
			
			// checksum is the last field, at 37859, so the walk ends exactly at length().
			tempBytes = new byte[] { headerBlock[headerOffset + 1], headerBlock[headerOffset], };
			fwDataInternal.checksum = DataConversion.toShort(tempBytes);
			headerOffset += DataConversion.shortLength;
			
			// Caches the raw record as "<serial>.cfg". Its result does not change the return
			// value, so a failed file write still reports a successful read.
			WriteFWFile(buffer, dwFwDataSize, true);

			bRetVal = true;
		}

		return bRetVal;
	}
	

	/**
	 * Returns the held object itself, not a copy, so the caller sees the fields that a later
	 * successful Read(boolean[]) writes into it.
	 */
	public FW_DATA GetFwData()
	{
		return getM_fwData();
	}

	public byte[] GetFwDataInternalBuffer()
	{
		return buffer;
	}

	public FW_DATA getM_fwData() {
		return m_fwData;
	}

	/**
	 * Replaces the held object; a later Read(boolean[]) fills whichever object is set here.
	 */
	public void setM_fwData(FW_DATA m_fwData) {
		this.m_fwData = m_fwData;
	}
}
