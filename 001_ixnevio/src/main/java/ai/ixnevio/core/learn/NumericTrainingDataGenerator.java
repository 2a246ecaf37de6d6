package ai.ixnevio.core.learn;

/**
 * Produces the sample points a numeric learning job is fitted to: one row per sample, column 0
 * the value the fit predicts from, column 1 the value it predicts.
 */
public interface NumericTrainingDataGenerator {

    double[][] generateData();
}
