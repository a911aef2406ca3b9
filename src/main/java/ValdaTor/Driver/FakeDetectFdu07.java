package ValdaTor.Driver;

/**
 * The fake detector of the FDU07 sensor: its captures aim at a gray quality of 40.
 */
public class FakeDetectFdu07 extends FakeDetect {
    public FakeDetectFdu07() {
        super(40);
    }
}
