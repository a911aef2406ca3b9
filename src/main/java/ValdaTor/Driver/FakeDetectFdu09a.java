package ValdaTor.Driver;

/**
 * The fake detector of the FDU09a sensor: its captures aim at a gray quality of 50.
 */
public class FakeDetectFdu09a extends FakeDetect {
    public FakeDetectFdu09a() {
        super(50);
    }
}
