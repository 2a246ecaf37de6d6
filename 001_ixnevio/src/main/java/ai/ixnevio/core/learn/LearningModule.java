/*
 * Builds a job that fits an equation to random samples of a class's named method, training it
 * before returning.
 */
package ai.ixnevio.core.learn;

public class LearningModule {
    public LearningJob newLearningJob(Class<?> clazz, String methodName) {
        NumericTrainingDataGenerator dataGenerator = new StaticMethodNumericDataGenerator(clazz, methodName);
        NumericEquationLearningJob learningJob = new NumericEquationLearningJob(dataGenerator);

        learningJob.trainModel();

        return learningJob;
    }
}
