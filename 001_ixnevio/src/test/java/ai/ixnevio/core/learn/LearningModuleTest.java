/*
 * Checks that LearningModule builds a numeric equation job for Math.sqrt whose fitted coefficients
 * weight the square term near 1 and the identity term near 0. It also checks that training again
 * keeps the same coefficient array.
 */
package ai.ixnevio.core.learn;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class LearningModuleTest {

    @Test
    void learnsTheInverseOfAStaticMathMethod() {
        // Samples are (sqrt(x), x), so the fitted equation predicts x = 1 * sqrt(x)^2.
        NumericEquationLearningJob job = (NumericEquationLearningJob) new LearningModule().newLearningJob(Math.class, "sqrt");

        double[] coefficients = job.getOptimalValues();
        assertThat(coefficients[NumericEquation.SQUARE]).isCloseTo(1d, within(0.001));
        assertThat(coefficients[NumericEquation.IDENTITY]).isCloseTo(0d, within(0.01));
        assertThat(job.trainModel()).isTrue();
        // isSameAs checks reference identity: after trainModel returns true, the job still hands
        // back the very array read before.
        assertThat(job.getOptimalValues()).isSameAs(coefficients);
    }
}
