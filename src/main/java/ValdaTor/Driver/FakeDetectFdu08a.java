package ValdaTor.Driver;

/**
 * The fake detector of the FDU08a sensor: its captures aim at a gray quality of 45.
 */
public class FakeDetectFdu08a extends FakeDetect {
    public FakeDetectFdu08a() {
        super(45);
    }
}
