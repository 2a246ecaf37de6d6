/*
 * Samples a named method of a class that takes one double: a reflective call with a null target
 * object is wrapped in a function and handed to RandomDataGenerator with 100 points over [0,
 * 10000).
 */
package ai.ixnevio.core.learn;

import ai.ixnevio.core.common.reflection.MethodInvoker;
import ai.ixnevio.core.common.reflection.MethodInvokerResult;

import java.util.function.UnaryOperator;

public class StaticMethodNumericDataGenerator implements NumericTrainingDataGenerator {
    private final RandomDataGenerator randomDataGenerator;

    public StaticMethodNumericDataGenerator(Class<?> clazz, String methodName) {
        UnaryOperator<Double> f;
        MethodInvoker methodInvoker = new MethodInvoker();
        f = (x) -> {
            // A failed call or a non-numeric return yields 0, so such samples still enter the data
            // as 0 rather than being dropped.
            double result = 0;
            MethodInvokerResult methodInvokerResult = methodInvoker.invoke(clazz, null, methodName, new Class[]{double.class}, new Object[]{x});
            if (methodInvokerResult.isHadSuccess()) {
                Object returnValue = methodInvokerResult.getMethodInvokerReturn();
                if (returnValue instanceof Number) {
                    result = ((Number) returnValue).doubleValue();
                }
            }

            return result;
        };

        this.randomDataGenerator = new RandomDataGenerator(f, 100, 10000d);
    }

    @Override
    public double[][] generateData() {
        return randomDataGenerator.generateData();
    }
}
