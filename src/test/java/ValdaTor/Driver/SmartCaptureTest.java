/*
 * Runs the smart-capture sessions over fake detectors, each initialized on one FDU08A sensor
 * opened in setup from a compressed firmware record with a 600 x 800 window. The sensor is
 * subclassed only to count dumpFrame calls, so tests can see when a session dumps a frame. The
 * simulated hardware's finger flag and finger frame decide what each capture sees. Tests cover
 * finger gating, dump decisions, smart-brightness recapture, recapture of lined images and the
 * results of a liveness engine, using a stub engine defined at the end.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melrizo.alcamsdk.ValdaTorDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capture sessions a caller runs over a fake detector built on an opened FDU08A sensor. */
@RunWith(RobolectricTestRunner.class)
public class SmartCaptureTest {
    /**
     * Sixteen bytes ending in a NUL, handed to each detector's initialize.
     */
    private static final byte[] SERIAL = "U20A00000000001\0".getBytes();
    private Fdu08aISensor sensor;
    /**
     * Count of dumpFrame calls; tests reset it to 0 after Start so that only dumps made by
     * GetImage are counted.
     */
    private int dumps;
    private ValdaTorDevice.Hardware hw;
    /**
     * Sized 300 x 400, the width and height every detector is initialized with.
     */
    private final byte[] image = new byte[300 * 400];

    @Before
    public void openSensor() {
        sensor = new Fdu08aISensor(RuntimeEnvironment.getApplication()) {
            @Override
            public long dumpFrame() {
                // Counts, then delegates, so the frame is still dumped as normal.
                dumps++;
                return super.dumpFrame();
            }
        };
        hw = SensorRig.plugIn(sensor, SensorRig.PID_FDU08A);
        // The record must be in EEPROM before openDevice, which reads it.
        SensorRig.writeCompressedRecord(hw, 0x2500, Fdu08aISensorTest.record(600, 800, 700, 80));
        assertEquals(0, sensor.openDevice(0));
    }

    private <T extends FakeDetect> T detector(T fakeDetect, int level) {
        // The level, 1 or 2, is passed straight through; initialize must return 0, and the same
        // detector comes back for wrapping in a session.
        assertEquals(0, fakeDetect.initialize(sensor, 17, 6, 300, 400, level, SERIAL, false));
        return fakeDetect;
    }

    private boolean hasRidges() {
        // A zero-filled buffer fails this check, so it shows that a capture actually wrote the
        // default finger frame, dark at pixel 0 and light at pixel 2.
        return image[0] == 60 && image[2] == (byte) 180;
    }

    @Test
    public void sessionsCaptureOnlyWithAFinger() {
        SmartCapture3Fdu05 fdu05 = new SmartCapture3Fdu05(detector(new FakeDetectFdu08a(), 1));
        SmartCapture4Fdu07 fdu07 = new SmartCapture4Fdu07(detector(new FakeDetectFdu07(), 1));
        SmartCapture4Fdu08 fdu08 = new SmartCapture4Fdu08(detector(new FakeDetectFdu08a(), 1));
        for (boolean finger : new boolean[] {false, true}) {
            hw.fingerOn = finger;
            // Without a finger every session's GetImage returns 57 and leaves the zeroed buffer
            // untouched; with one it returns 0 and the ridges appear.
            long expected = finger ? 0 : 57;
            java.util.Arrays.fill(image, (byte) 0);
            fdu05.Start(1, false);
            assertEquals(expected, fdu05.GetImage(image, 1, 50, 600, true, true, true));
            fdu05.End();
            assertEquals(finger, hasRidges());

            java.util.Arrays.fill(image, (byte) 0);
            fdu07.Start(1, false);
            assertEquals(expected, fdu07.GetImage(null, image, 1, 50, 600, true, true, true));
            fdu07.End();
            assertEquals(finger, hasRidges());

            java.util.Arrays.fill(image, (byte) 0);
            fdu08.Start(1, false);
            assertEquals(expected, fdu08.GetImage(null, image, 1, 50, 600, false, true, false));
            fdu08.End();
            assertEquals(finger, hasRidges());
            // Each session leaves the LED off once End runs.
            assertFalse(hw.ledOn);
        }
    }

    @Test
    public void framesAreDumpedOnlyWhenTheSessionDecides() {
        hw.fingerOn = true;
        SmartCapture3Fdu05 session = new SmartCapture3Fdu05(detector(new FakeDetectFdu08a(), 1));
        session.Start(1, false);
        dumps = 0;
        // The first capture with a finger dumps one frame.
        assertEquals(0, session.GetImage(image, 1, 50, 600, false, true, false));
        assertEquals(1, dumps);
        // The finger stays and no dump is asked for.
        assertEquals(0, session.GetImage(image, 1, 50, 600, false, true, false));
        assertEquals(1, dumps);

        // The D-capture command takes the place of every dump.
        session.Start(1, true);
        dumps = 0;
        assertEquals(0, session.GetImage(image, 1, 50, 600, true, true, true));
        assertEquals(0, dumps);
    }

    @Test
    public void smartBrightnessRecapturesOnlyAwayFromTheTargetGray() {
        hw.fingerOn = true;
        // The ridges are 47% gray: within the FDU08A's target (45) the first image is kept.
        SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL kept = new SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL();
        SmartCapture3Fdu05 session = new SmartCapture3Fdu05(detector(new FakeDetectFdu08a(), 1), kept);
        session.Start(1, false);
        assertEquals(0, session.GetImage(image, 1, 50, 600, true, true, true));
        // 47 is close enough to the target 45, so smart_brightness stays -1 and only one capture
        // is taken.
        assertEquals(47, kept.gray_quality);
        assertEquals(-1, kept.smart_brightness);
        assertEquals(1, kept.number_of_captures);

        // Away from the FDU07's target (40) the brightness is scaled to 50 * 40 / 47 and captured again.
        SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL again = new SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL();
        session = new SmartCapture3Fdu05(detector(new FakeDetectFdu07(), 1), again);
        session.Start(1, false);
        assertEquals(0, session.GetImage(image, 1, 50, 600, true, true, true));
        // 50 * 40 / 47 = 42.55 is truncated to 42, and the second capture brings the count to 2.
        assertEquals(42, again.smart_brightness);
        assertEquals(2, again.number_of_captures);
    }

    @Test
    public void linedImageIsCapturedAgain() {
        // Bands of 8 rows across the 1400-wide frame.
        hw.fingerFrame = new byte[1400 * 16];
        // i / 1400 gives the row, so rows 0 to 7 are 60 and rows 8 to 15 are 180.
        for (int i = 0; i < hw.fingerFrame.length; i++) hw.fingerFrame[i] = (byte) (i / 1400 < 8 ? 60 : 180);
        hw.fingerOn = true;
        SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL detail = new SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL();
        SmartCapture3Fdu05 session = new SmartCapture3Fdu05(detector(new FakeDetectFdu08a(), 1), detail);
        session.Start(1, false);
        assertEquals(0, session.GetImage(image, 1, 50, 600, true, true, true));
        // line_diff_max reads 180 - 60 = 120, and a second capture follows.
        assertEquals(120, detail.line_diff_max);
        assertEquals(2, detail.number_of_captures);

        // Null brings back the default finger frame, which gives no line difference and a single
        // capture.
        hw.fingerFrame = null;
        detail = new SmartCapture3Fdu05.SMART_CAPTURE3_DETAIL();
        session = new SmartCapture3Fdu05(detector(new FakeDetectFdu08a(), 1), detail);
        session.Start(1, false);
        session.GetImage(image, 1, 50, 600, true, true, true);
        assertEquals(0, detail.line_diff_max);
        assertEquals(1, detail.number_of_captures);
    }

    @Test
    public void livenessDetectorMissingOrReportingAFake() {
        NexLiveFingerDetector fake = new Detector(true);
        SmartCapture4Fdu08a session = new SmartCapture4Fdu08a(detector(new FakeDetectFdu08a(), 2));
        // With no engine set the check gives 63, an engine reporting a fake gives 62, and one
        // reporting live gives 0.
        assertEquals(63, session.CheckNexLiveness(image, 300, 400));
        session.m_nlfdEngine = fake;
        assertEquals(62, session.CheckNexLiveness(image, 300, 400));
        session.m_nlfdEngine = new Detector(false);
        assertEquals(0, session.CheckNexLiveness(image, 300, 400));

        hw.fingerOn = true;
        SmartCapture4Fdu07 fdu07 = new SmartCapture4Fdu07(detector(new FakeDetectFdu07(), 2));
        fdu07.Start(2, false);
        // Here the engine is handed to GetImage and gives the same codes; a null engine passed to
        // CheckNexLiveness gives 63.
        assertEquals(62, fdu07.GetImage(fake, image, 2, 50, 600, true, true, false));
        assertEquals(0, fdu07.GetImage(new Detector(false), image, 2, 50, 600, true, true, false));
        assertEquals(63, fdu07.CheckNexLiveness(null, image, 300, 400));

        // The sessions the FDU08A and FDU10A sensors run judge each capture with the engine handed in.
        byte[] frame = new byte[500 * 700];
        SmartCapture4Fdu08a fdu08a = new SmartCapture4Fdu08a(detector(new FakeDetectFdu08a(), 2));
        SmartCapture4Fdu10a fdu10a = new SmartCapture4Fdu10a(detector(new FakeDetectFdu10a(), 2));
        // Both values of the last GetImage flag must give the same liveness results.
        for (boolean smart : new boolean[] {false, true}) {
            fdu08a.Start(2, false);
            assertEquals(62, fdu08a.GetImage(fake, frame, 2, 50, 600, true, false, smart));
            assertEquals(0, fdu08a.GetImage(new Detector(false), frame, 2, 50, 600, true, false, smart));
            fdu10a.Start(2, false);
            assertEquals(62, fdu10a.GetImage(fake, frame, 2, 50, 600, true, false, smart));
            assertEquals(0, fdu10a.GetImage(new Detector(false), frame, 2, 50, 600, true, false, smart));
        }
    }

    /**
     * Stub engine: IsFake returns the flag given at construction and writes a score of 0.9 for a
     * fake or 0.1 otherwise into score[0]; every other method returns 0.
     */
    private static class Detector implements NexLiveFingerDetector {
        private final boolean fake;

        Detector(boolean fake) {
            this.fake = fake;
        }

        @Override
        public boolean IsFake(byte[] image, int nWidth, int nHeight, double[] score) {
            score[0] = fake ? 0.9 : 0.1;
            return fake;
        }

        @Override
        public float GetScore() {
            return 0;
        }

        @Override
        public int GetDefaultThreshold() {
            return 0;
        }

        @Override
        public int GetNumOfThresholds() {
            return 0;
        }

        @Override
        public int GetThreshold() {
            return 0;
        }

        @Override
        public double GetThresholdValue() {
            return 0;
        }
    }
}
