// Stand-in for the jnisgfdu08a native library under Robolectric: answers the FDU08A's natives.
package ValdaTor.Driver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Fdu08aISensor.class)
public class ShadowFdu08aISensor extends ShadowSensorNatives {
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
    protected long jniDoModify(byte[] frame, byte[] image) {
        return super.jniDoModify(frame, image);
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
    protected int IprocUtilUpsideDown(int width, int height, byte[] image) {
        return super.IprocUtilUpsideDown(width, height, image);
    }

    @Override
    @Implementation
    protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
        return super.IprocUtilCheckImageQuality2(width, height, image);
    }
}
