package ai.ixnevio.core.learn;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.List;

/**
 * A model learnt from sample data of a method that Z3 cannot model directly (e.g. a Math
 * function). Once trained it yields an expression creator that states the learnt relation
 * between a parameter value and the value returned.
 */
public interface LearningJob {

    List<Value> getInputs();

    List<Value> getOutputs();

    /**
     * Fits the model to the data; true once a model is available.
     */
    boolean trainModel();

    ExpressionCreator getExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned);
}
