/*
 * Checks LogBuffer's shared static array of lines and its write position: camera calls write
 * formatted lines into it, debug lines are masked off, and filling it wraps with a divider.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrizo.camera.AKAVImage;
import com.melrizo.camera.AlCamNative;
import com.melrizo.camera.AlCameraDevice;
import com.melrizo.camera.AlFrame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class LogBufferTest {
    @Before
    public void clear() {
        // The lines and position are static, so each test clears them in order to start at slot 0.
        Arrays.fill(LogBuffer.lines, null);
        LogBuffer.position = 0;
    }

    @Test
    public void cameraLinesLandInTheBuffer() {
        AKAVImage image = new AlCameraDevice(new AlCamNative(), 1L, 0).getImage();
        // getVideo with no stream started logs the frame error after the construction lines.
        image.getVideo(new AlFrame(0, 16), 10);
        // separator naming the constructor's method, the count warning, two config warnings, the frame error
        assertEquals("============>[AKAVImage.java       | initStreamConfigs ] ", LogBuffer.lines[0]);
        assertTrue(LogBuffer.lines[1], LogBuffer.lines[1].matches("\\[AKAVImage\\.java {7}\\| 0\\d{3} \\] Stream config num =2"));
        assertTrue(LogBuffer.lines[2], LogBuffer.lines[2].endsWith("res[0]=0-YUV:640x480"));
        // Error lines carry a prefix of 14 X characters.
        assertEquals("XXXXXXXXXXXXXXnativeGetFrameOnce error -5", LogBuffer.lines[4]);
        assertEquals(5, LogBuffer.position);
    }

    @Test
    public void debugLinesAreMaskedOff() {
        LogBuffer.logDebug("hidden %d", 1);
        assertEquals(0, LogBuffer.position);
    }

    @Test
    public void wrapPutsDividerInSlotZeroAndResumesAtOne() {
        // 150 errors fill slots 0 to 149; the wrap then puts a divider in slot 0 and moves the
        // position to 1, so slot 149 keeps the last line.
        for (int i = 0; i < 150; i++) LogBuffer.logError("line %d", i);
        assertTrue(LogBuffer.lines[0].startsWith("\u2550\u2550\u2550"));
        assertEquals(1, LogBuffer.position);
        LogBuffer.logError("next");
        assertEquals("XXXXXXXXXXXXXXnext", LogBuffer.lines[1]);
        assertEquals("XXXXXXXXXXXXXXline 149", LogBuffer.lines[149]);
    }
}
