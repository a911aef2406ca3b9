package ValdaTor.Driver;

/**
 * The liveness engine a caller hands in; the driver only asks it these questions.
 */
public interface NexLiveFingerDetector {
    boolean IsFake(byte[] image, int nWidth, int nHeight, double[] score);

    float GetScore();

    int GetDefaultThreshold();

    int GetNumOfThresholds();

    int GetThreshold();

    double GetThresholdValue();
}
