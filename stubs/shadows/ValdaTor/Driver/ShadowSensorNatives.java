// Stand-in for the natives the three sensor drivers share (their jnisgfdu libraries can't be had):
// the work behind the Robolectric shadows that answer them. Robolectric only finds the
// @Implementation methods a shadow declares itself, so each sensor's shadow declares its natives
// and hands them on here.
package ValdaTor.Driver;

import org.robolectric.annotation.RealObject;

public abstract class ShadowSensorNatives {
    @RealObject
    protected ISensor realSensor;
    private boolean created;

    protected long jniIsensor_Create() {
        created = true;
        return 0;
    }

    protected long jniIsensor_Terminate() {
        if (!created) return 2;
        created = false;
        return 0;
    }

    /** The firmware record must have been read; the sizes are taken from the sensor when used. */
    protected long jniInitDevice(byte[] fwBuffer, int nYFix, long dpi, int contrast, int brightness, long exposure,
                                 int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight,
                                 int imageSize, int imageWidth, int imageHeight, int backgroundMean, int exposureSaturated) {
        return created && fwBuffer != null ? 0 : 3;
    }

    protected long jniSetExposure(long exposure, long value) {
        return created ? 0 : 2;
    }

    protected long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType) {
        return SensorImaging.DEFAULT_EXPOSURE;
    }

    protected boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int speed, int exposure, int[] table) {
        return SensorImaging.brightnessTable(exposure, table);
    }

    /** Scales the sensor's frame window onto its image. */
    protected long jniDoModify(byte[] frame, byte[] image) {
        return SensorImaging.scale(frame, SensorImaging.imageInfo(realSensor, "dwFrameWidth"),
                SensorImaging.imageInfo(realSensor, "dwFrameHeight"), image,
                SensorImaging.imageInfo(realSensor, "dwImageWidth"), SensorImaging.imageInfo(realSensor, "dwImageHeight"));
    }

    protected void Bayer2GrayConvertGreen(int width, int height, byte[] image) {
        SensorImaging.bayerToGrayGreen(width, height, image);
    }

    protected void Bayer2GrayConvertGreenEx(int width, int height, byte[] image) {
        SensorImaging.bayerToGrayGreen(width, height, image);
    }

    protected int IprocUtilUpsideDown(int width, int height, byte[] image) {
        SensorImaging.upsideDown(width, height, image);
        return 0;
    }

    protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
        return SensorImaging.quality(width, height, image);
    }
}
