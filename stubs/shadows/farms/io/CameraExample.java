// Example caller of the com.melrizo.camera library with the app.log buffer, run under Robolectric
// apart from the tests: lists the camera stand-in's streams, takes two frames of the YUV one and
// prints the log lines this wrote (the buffer's lines are open to its subclasses).
// Run: mvn -B test -Dtest=CameraExample -Dsurefire.failIfNoSpecifiedTests=false
package farms.io;

import app.log.LogBuffer;

import com.melrizo.camera.AKAVImage;
import com.melrizo.camera.AlCamNative;
import com.melrizo.camera.AlCameraDevice;
import com.melrizo.camera.AlFrame;
import com.melrizo.camera.StreamConfig;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraExample extends LogBuffer {
    @Test
    public void streamTwoFrames() throws Exception {
        AKAVImage image = new AlCameraDevice(new AlCamNative(), 1L, 0).getImage();
        StreamConfig yuv = null;
        for (Iterator<StreamConfig> it = image.getStreamConfigList(); it.hasNext(); ) {
            StreamConfig config = it.next();
            System.out.println("stream " + config.streamId + ": " + StreamConfig.getFormatString(config.format) + " "
                    + config.width + "x" + config.height + " @" + config.fps);
            if (config.format == StreamConfig.FORMAT_YUV) yuv = config;
        }
        image.videoStart(yuv, (byte) 0);
        AlFrame frame = new AlFrame(yuv.streamId, yuv.width * yuv.height * 2);
        for (int i = 0; i < 2; i++) {
            int result = image.getVideo(frame, 1000);
            System.out.println("getVideo: " + result + ", length " + frame.validBufferLength + ", serial id " + frame.serialId);
        }
        image.videoStop(yuv);
        for (int i = 0; i < position; i++) System.out.println("log: " + lines[i]);
    }
}
