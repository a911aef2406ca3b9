package ValdaTor.Driver;

/**
 * The fake detector of the FDU10a sensor: its captures aim at a gray quality of 50.
 */
public class FakeDetectFdu10a extends FakeDetect {
    public FakeDetectFdu10a() {
        super(50);
    }
}
