/*
 * Routes a Math method call to an expression creator chosen first by argument count and then by
 * method name, resolving each argument to its real value before choosing. One-argument methods
 * with their own creator, and the two-argument min, max and pow, are handled directly. An unknown
 * one-argument method falls back to a learning job for Math, which may supply a creator when both
 * argument and result are double. Every path that reaches the context returns what
 * createExpression reports, and every unmatched case returns false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.learn.LearningJob;
import ai.ixnevio.core.learn.LearningModule;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.AbsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.CbrtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.MaxExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.MinExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.SqrtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.ToDegreesExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.ToRadiansExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.AcosInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.AsinInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.AtanInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.CeilInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.CosInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.ExpInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.FloorInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.Log10ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.LogInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.PowWithInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.RintInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.RoundInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.SinInverseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.TanInverseExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MathExpressionCreatorUtil {

    static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Zero arguments or more than two are never handled; for example, a three-argument
        // Math.fma call yields false.
        return switch (parameters.size()) {
            case 1 -> treatMathMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 2 -> treatMathMethodsWithTwoParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }


    private static boolean treatMathMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // The real value may be null. Only the fallback branch checks this; the named creators
        // receive it unchanged.
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        return switch (methodName) {
            // Cases from acos to tan use creators from the withinverse package, and each receives
            // the argument and the expected result.
            case "acos" -> z3ContextManager.createExpression(new AcosInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "asin" -> z3ContextManager.createExpression(new AsinInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "atan" -> z3ContextManager.createExpression(new AtanInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "ceil" -> z3ContextManager.createExpression(new CeilInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "cos" -> z3ContextManager.createExpression(new CosInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "exp" -> z3ContextManager.createExpression(new ExpInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "floor" -> z3ContextManager.createExpression(new FloorInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "log10" -> z3ContextManager.createExpression(new Log10ExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "log" -> z3ContextManager.createExpression(new LogInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "rint" -> z3ContextManager.createExpression(new RintInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "round" -> z3ContextManager.createExpression(new RoundInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "sin" -> z3ContextManager.createExpression(new SinInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "tan" -> z3ContextManager.createExpression(new TanInverseExpressionCreator(parameterValue, valueExpectedToBeReturned));

            // Cases from abs to toRadians use creators from the plain staticmath package, with the
            // same two inputs.
            case "abs" -> z3ContextManager.createExpression(new AbsExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "cbrt" -> z3ContextManager.createExpression(new CbrtExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "sqrt" -> z3ContextManager.createExpression(new SqrtExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "toDegrees" -> z3ContextManager.createExpression(new ToDegreesExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "toRadians" -> z3ContextManager.createExpression(new ToRadiansExpressionCreator(parameterValue, valueExpectedToBeReturned));

            // Any name not listed lands here; for example, Math.sinh taking and returning a double
            // has no case above, so it is tried through learning.
            default -> {
                // Learning is tried only for double-to-double signatures. An int argument, a
                // non-double result or a null real value leads straight to false.
                if (parameterValue != null && TypeUtil.isDouble(parameterValue.getValueType()) && TypeUtil.isDouble(valueExpectedToBeReturned.getValueType())) {
                    // A new LearningModule is built on each fallback call, and the job is keyed by
                    // Math.class and the method name.
                    LearningJob learningJob = new LearningModule().newLearningJob(Math.class, methodName);
                    ExpressionCreator expressionCreator = learningJob.getExpressionCreator(parameterValue, valueExpectedToBeReturned);
                    // The job may return no creator, and then the branch yields false without
                    // calling the context.
                    if (expressionCreator != null) {
                        yield z3ContextManager.createExpression(expressionCreator);
                    }
                }
                yield false;
            }
        };
    }

    private static boolean treatMathMethodsWithTwoParameters(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Both arguments are resolved before the name is checked. An unknown two-argument name
        // such as atan2 returns false and has no learning fallback.
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        return switch (methodName) {
            // Arguments keep their call order, which matters for pow, where base and exponent are
            // not interchangeable.
            case "min" -> z3ContextManager.createExpression(new MinExpressionCreator(parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "max" -> z3ContextManager.createExpression(new MaxExpressionCreator(parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "pow" -> z3ContextManager.createExpression(new PowWithInverseExpressionCreator(parameterValue1, parameterValue2, valueExpectedToBeReturned));
            default -> false;
        };
    }
}
