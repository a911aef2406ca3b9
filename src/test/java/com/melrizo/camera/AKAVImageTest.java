/*
 * Tests AKAVImage over an AlCamNative whose registers map records writes: listing its stream
 * configs, starting and stopping video, reading frames, and the mode register 0xB88, which is
 * written only when FlagHolder.enabled is set. Each test gets a camera offering a YUV and an MJPEG
 * stream. The flag is cleared after every test because it is static and would otherwise leak into
 * later tests.
 */
package com.melrizo.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AKAVImageTest {
    /**
     * Its registers map holds what the image writes, keyed by register address.
     */
    private final AlCamNative camera = new AlCamNative();
    private final AKAVImage image = new AlCameraDevice(camera, 7L, 0).getImage();

    @After
    public void resetFlag() {
        FlagHolder.enabled = false;
    }

    /**
     * Drains the iterator into a list so that configs can be picked by index.
     */
    private List<StreamConfig> configs(AKAVImage image) {
        List<StreamConfig> list = new ArrayList<>();
        for (Iterator<StreamConfig> it = image.getStreamConfigList(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    @Test
    public void streamsAFrameBetweenStartAndStop() throws Exception {
        List<StreamConfig> list = configs(image);
        assertEquals(2, list.size());
        StreamConfig yuv = list.get(0);
        assertEquals("YUV", StreamConfig.getFormatString(yuv.format));
        assertEquals("MJPEG", StreamConfig.getFormatString(list.get(1).format));
        assertEquals(640, yuv.width);

        image.videoStart(yuv, (byte) 0);
        // Two bytes per pixel at 640 x 480, and the frame fills the whole buffer.
        AlFrame frame = new AlFrame(yuv.streamId, 640 * 480 * 2);
        assertEquals(0, image.getVideo(frame, 1000));
        assertEquals(640 * 480 * 2, frame.validBufferLength);
        // serialId counts frames from 1 and rises by one with each getVideo.
        assertEquals(1, frame.serialId);
        assertEquals(90000, frame.mClockFrequency);
        assertEquals(0, image.getVideo(frame, 1000));
        assertEquals(2, frame.serialId);
        assertTrue(frame.pts >= 0);

        image.videoStop(yuv);
        // After videoStop the same frame read fails with ERR_NOT_STREAMING.
        assertEquals(AlErrorCode.ERR_NOT_STREAMING, image.getVideo(frame, 1000));
    }

    @Test
    public void frameWithoutAStreamGivesTheMappedError() {
        assertEquals(AlErrorCode.ERR_NOT_STREAMING, image.getVideo(new AlFrame(0, 16), 10));
    }

    @Test
    public void modeRegisterIsWrittenOnStartAndResetOnStop() throws Exception {
        FlagHolder.enabled = true;
        StreamConfig yuv = configs(image).get(0);
        image.videoStart(yuv, (byte) 0);
        // Start writes 0 to register 0xB88, and stop writes 1.
        assertArrayEquals(new byte[] {0}, camera.registers.get(0xB88));
        image.videoStop(yuv);
        assertArrayEquals(new byte[] {1}, camera.registers.get(0xB88));
    }

    @Test
    public void modeRegisterIsNotTouchedWhenTheFlagIsOff() throws Exception {
        StreamConfig yuv = configs(image).get(0);
        // With the flag off a null mode byte is accepted and the register is never written.
        image.videoStart(yuv, null);
        image.videoStop(yuv);
        assertNull(camera.registers.get(0xB88));
    }

    @Test
    public void mjpegWhileYuvStreamsNeedsBothFormats() throws Exception {
        // A camera with a single YUV config.
        AlCamNative yuvOnly = new AlCamNative(new int[][] {{0, StreamConfig.FORMAT_YUV, 640, 480, 30}});
        AKAVImage single = new AlCameraDevice(yuvOnly, 1L, 0).getImage();
        single.videoStart(configs(single).get(0), (byte) 0);
        StreamConfig mjpeg = new StreamConfig();
        mjpeg.format = StreamConfig.FORMAT_MJPEG;
        try {
            // MJPEG while YUV streams needs both formats, so on this camera it throws
            // ERR_NOT_SUPPORTED.
            single.videoStart(mjpeg, (byte) 0);
            fail();
        } catch (CameraException e) {
            assertEquals("ERR_NOT_SUPPORTED", e.getMessage());
        }
        // The dual camera accepts the second stream.
        List<StreamConfig> both = configs(image);
        image.videoStart(both.get(0), (byte) 0);
        image.videoStart(both.get(1), (byte) 0);
        AlFrame frame = new AlFrame(both.get(1).streamId, 1280 * 720);
        assertEquals(0, image.getVideo(frame, 10));
        // The MJPEG frame begins with the JPEG start-of-image marker, so its second byte is 0xD8.
        assertEquals((byte) 0xD8, frame.getFrameByteArray()[1]);
    }

    @Test
    public void startFailuresThrow() throws Exception {
        try {
            image.videoStart(null, (byte) 0);
            fail();
        } catch (CameraException e) {
            assertEquals("StreamConfig is NULL", e.getMessage());
        }
        StreamConfig unknown = new StreamConfig();
        // Stream id 5 is not among the camera's configs.
        unknown.streamId = 5;
        unknown.format = StreamConfig.FORMAT_YUV;
        try {
            image.videoStart(unknown, (byte) 0);
            fail();
        } catch (CameraException e) {
            assertEquals("videoStart fail(ERR_UNKNOWN(-3))", e.getMessage());
        }
        try {
            image.videoStop(unknown);
            fail();
        } catch (CameraException e) {
            // The stop failure prints its code in hex: 0xfffffffb is -5.
            assertEquals("videoStop fai:0xfffffffb", e.getMessage());
        }
        // None of the failed calls touched the mode register.
        assertFalse(camera.registers.containsKey(0xB88));
    }
}
