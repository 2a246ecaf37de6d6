/*
 * Fits the NumericEquation model to data from a NumericTrainingDataGenerator with
 * Levenberg–Marquardt and hands the coefficients to NumericEquationExpressionCreator. trainModel
 * fits once per instance: a first run from all ones, snapping of near-simple values, then a second
 * run from the snapped values. getExpressionCreator trains on demand.
 */
package ai.ixnevio.core.learn;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.List;

import lombok.EqualsAndHashCode;

import org.apache.commons.math3.optimization.PointVectorValuePair;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

/**
 * A <code>NumericEquationLearningJob</code> fits a {@link NumericEquation} to the data of a {@link NumericTrainingDataGenerator}.
 */
@EqualsAndHashCode
public class NumericEquationLearningJob implements LearningJob {
    private static final double THRESHOD = 0.001;
    private final NumericTrainingDataGenerator numericTrainingDataGenerator;
    private boolean trained;
    private double[] optimalValues;

    public NumericEquationLearningJob(NumericTrainingDataGenerator numericTrainingDataGenerator) {
        this.numericTrainingDataGenerator = numericTrainingDataGenerator;
    }

    @Override
    public List<Value> getInputs() {
        return null;
    }

    @Override
    public List<Value> getOutputs() {
        return null;
    }

    /**
     * Snaps each coefficient in place to the nearest multiple of 1, 1/2, 1/3, 1/4, 1/5, 1/10 or
     * 1/20, trying them in that order and keeping the first within THRESHOD. Example: 0.3334
     * misses 0 and 0.5 but lies 0.00007 from 1/3, so it becomes 0.333…; a value farther than 0.001
     * from all of them stays unchanged.
     */
    private void applyBiasses(double[] optimalValues) {
        double value;

        for (int i = 0; i < optimalValues.length; i++) {
            value = optimalValues[i];

            double nearest;

            nearest = Math.round(value);
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
                continue;
            }

            nearest = Math.round(value * 2) / 2d;
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
                continue;
            }

            nearest = Math.round(value * 3) / 3d;
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
                continue;
            }

            nearest = Math.round(value * 4) / 4d;
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
                continue;
            }

            nearest = Math.round(value * 5) / 5d;
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
                continue;
            }

            nearest = Math.round(value * 10) / 10d;
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
                continue;
            }

            nearest = Math.round(value * 20) / 20d;
            if (Math.abs(value - nearest) <  THRESHOD) {
                optimalValues[i] = nearest;
            }
        }
    }

    @Override
    public synchronized boolean trainModel() {
        // The trained flag together with synchronized makes repeated or concurrent calls reuse the
        // first result instead of drawing new data.
        if(this.trained){
            return true;
        }

        NumericEquation numericEquation = new NumericEquation();
        double[][] data = numericTrainingDataGenerator.generateData();

        numericEquation.addPoints(data);

        // Equal weights give every sample the same influence on the least-squares fit.
        double[] weights = new double[data.length];
        for (int i =0 ; i < data.length; i++) {
            weights[i] = 1.0d;
        }

        LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
        // The first argument caps model evaluations at 100; the target is the y column and the
        // start point is all ones.
        PointVectorValuePair optimum = optimizer.optimize(100, numericEquation, numericEquation.calculateTarget(), weights, numericEquation.initialSolution());

        this.optimalValues = optimum.getPoint();
        this.applyBiasses(this.optimalValues);

        // Re-calculate after bias.
        optimum = optimizer.optimize(100, numericEquation, numericEquation.calculateTarget(), weights, optimalValues);

        // The final coefficients come from this second run, so they may drift off the snapped
        // values; the snapping only chooses where the search starts.
        this.optimalValues = optimum.getPoint();
        this.trained = true;

        return true;
    }

    /**
     * Returns the internal array itself, which is null until trainModel has run.
     */
    public double[] getOptimalValues() {
        return this.optimalValues;
    }

    @Override
    public ExpressionCreator getExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
        if (!this.trained) {
            this.trainModel();
        }

        return new NumericEquationExpressionCreator(this.optimalValues, parameterValue, valueExpectedToBeReturned);
    }
}
