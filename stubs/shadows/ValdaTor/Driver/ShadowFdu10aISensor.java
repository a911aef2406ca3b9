// Stand-in for the jnisgfdu10a native library under Robolectric: the shared natives, the mirror and
// quarter turn, and finger detection from the image (the device's current frame when none is given).
package ValdaTor.Driver;

import com.melrizo.alcamsdk.ValdaTorDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Fdu10aISensor.class)
public class ShadowFdu10aISensor extends ShadowSensorNatives {
    @Override
    @Implementation
    protected long jniIsensor_Create() {
        return super.jniIsensor_Create();
    }

    @Override
    @Implementation
    protected long jniIsensor_Terminate() {
        return super.jniIsensor_Terminate();
    }

    @Override
    @Implementation
    protected long jniInitDevice(byte[] fwBuffer, int nYFix, long dpi, int contrast, int brightness, long exposure, int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize, int imageWidth, int imageHeight, int backgroundMean, int exposureSaturated) {
        return super.jniInitDevice(fwBuffer, nYFix, dpi, contrast, brightness, exposure, gain, frameX, frameY, frameSize, frameWidth, frameHeight, imageSize, imageWidth, imageHeight, backgroundMean, exposureSaturated);
    }

    @Override
    @Implementation
    protected long jniSetExposure(long exposure, long value) {
        return super.jniSetExposure(exposure, value);
    }

    @Override
    @Implementation
    protected long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType) {
        return super.jniBrightnessUtilGetDefaultExposure(deviceModel, cmosType);
    }

    @Override
    @Implementation
    protected boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int speed, int exposure, int[] table) {
        return super.jniBrightnessUtilGetBrightnessRange(deviceModel, cmosType, speed, exposure, table);
    }

    @Override
    @Implementation
    protected void Bayer2GrayConvertGreen(int width, int height, byte[] image) {
        super.Bayer2GrayConvertGreen(width, height, image);
    }

    @Override
    @Implementation
    protected void Bayer2GrayConvertGreenEx(int width, int height, byte[] image) {
        super.Bayer2GrayConvertGreenEx(width, height, image);
    }

    @Override
    @Implementation
    protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
        return super.IprocUtilCheckImageQuality2(width, height, image);
    }

    /** The modified image is turned a quarter left afterwards, so it is laid out height x width. */
    @Override
    @Implementation
    protected long jniDoModify(byte[] frame, byte[] image) {
        return SensorImaging.scale(frame, SensorImaging.imageInfo(realSensor, "dwFrameWidth"),
                SensorImaging.imageInfo(realSensor, "dwFrameHeight"), image,
                SensorImaging.imageInfo(realSensor, "dwImageHeight"), SensorImaging.imageInfo(realSensor, "dwImageWidth"));
    }

    @Implementation
    protected int IprocUtilSwitchLeftRight(int width, int height, byte[] image) {
        SensorImaging.switchLeftRight(width, height, image);
        return 0;
    }

    @Implementation
    protected int IprocUtilRotateLeft90(byte[] src, int srcWidth, int srcHeight, byte[] dest) {
        SensorImaging.rotateLeft90(src, srcWidth, srcHeight, dest);
        return 0;
    }

    /** Marks the pixels darker than the platen (the finger's ridges) in the mask. */
    @Implementation
    protected boolean IprocUtilGetFingerObject(int brightness, int width, int height, byte[] image, byte[] mask) {
        if (!SensorImaging.fits(width, height, image) || mask == null) return false;
        boolean any = false;
        for (int i = 0; i < width * height && i < mask.length; i++) {
            mask[i] = (byte) ((image[i] & 0xFF) < 128 ? 1 : 0);
            any |= mask[i] != 0;
        }
        return any;
    }

    /** The bounding box of the mask; with bCut the image outside it is set to white. */
    @Implementation
    protected boolean IprocUtilGetFingerArea(int width, int height, byte[] image, byte[] mask, int[] startX,
                                             int[] startY, int[] endX, int[] endY, boolean bCut) {
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (mask[y * width + x] != 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
        if (maxX < 0) return false;
        startX[0] = minX;
        startY[0] = minY;
        endX[0] = maxX;
        endY[0] = maxY;
        if (bCut)
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (x < minX || x > maxX || y < minY || y > maxY) image[y * width + x] = (byte) 0xFF;
        return true;
    }

    /** Mode 0 judges the given image; mode 1 judges the frame the sensor's device shows now. */
    @Implementation
    protected void IprocUtilDetectFingerWithImage(int width, int height, byte[] image, boolean[] fingerOn, int mode) {
        if (mode != 0) {
            ValdaTorDevice device = ReflectionHelpers.getField(realSensor, "m_au3826");
            image = new byte[width * height];
            if (device == null || !device.ReadFrame(image)) image = null;
        }
        fingerOn[0] = SensorImaging.hasFinger(width, height, image);
    }
}
