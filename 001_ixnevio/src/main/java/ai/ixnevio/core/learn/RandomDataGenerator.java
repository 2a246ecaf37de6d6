/*
 * Draws dataPoints uniform samples num from [0, range) and stores f(num) in column 0 and num in
 * column 1, so NumericEquation treats the function's output as x and the sampled input as y.
 */
package ai.ixnevio.core.learn;

import java.util.function.UnaryOperator;

public class RandomDataGenerator implements NumericTrainingDataGenerator {
    private final UnaryOperator<Double> f;
    private final int dataPoints;
    private final double range;

    public RandomDataGenerator(UnaryOperator<Double> f, int dataPoints, double range) {
        this.f = f;
        this.dataPoints = dataPoints;
        this.range = range;
    }

    @Override
    public double[][] generateData() {
        double[][] data = new double[this.dataPoints][2];
        for (int i = 0; i < this.dataPoints; i++) {
            double num = Math.random() * this.range;
            data[i][0] = this.f.apply(num);
            data[i][1] = num;
        }

        return data;
    }
}
