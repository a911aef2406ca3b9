// Stand-in for the jnisgfdu09a native library under Robolectric: the shared natives, its brightness
// table and its rotation.
package ValdaTor.Driver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Fdu09aISensor.class)
public class ShadowFdu09aISensor extends ShadowSensorNatives {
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

    @Implementation
    protected boolean jniBrightnessUtilGetBrightnessTable(int deviceModel, int cmosType, int speed,
                                                          int minBackgroundGray, int exposure, int[] table) {
        return SensorImaging.brightnessTable(exposure, table);
    }

    @Implementation
    protected void IprocUtilRotateRight180(byte[] image, int width, int height, byte[] out) {
        SensorImaging.rotate180(image, width, height, out);
    }
}
