/*
 * Decides a state-checking precondition on a concrete boolean argument without adding any solver
 * constraint. A false argument overwrites the expected return value with an exception value of the
 * given exception type, while a true argument leaves that value as it was.
 */
package ai.ixnevio.core.smt.z3.expression.creator.preconditions;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class PreconditionsCheckStateStaticExpressionCreator implements ExpressionCreator {
  private final Value parameterValue;
  private final Value valueExpectedToBeReturned;
  private final String exceptionType;

  public PreconditionsCheckStateStaticExpressionCreator(Value parameterValue,
      Value valueExpectedToBeReturned, String exceptionType) {
    this.parameterValue = parameterValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    this.exceptionType = exceptionType;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    // Only a filled Boolean argument is handled and reported with true; a null, unfilled or
    // non-Boolean argument returns false and leaves the expected value untouched.
    if (parameterValue != null && parameterValue.isFilled()
        && parameterValue.getContentValue() instanceof Boolean booleanValue) {
      if (Boolean.FALSE.equals(booleanValue)) {
        Value exceptionValue = new Value(IxnevioType.EXCEPTION, exceptionType);
        valueExpectedToBeReturned.copy(exceptionValue);
      }
      return true;
    }
    return false;

  }
}
