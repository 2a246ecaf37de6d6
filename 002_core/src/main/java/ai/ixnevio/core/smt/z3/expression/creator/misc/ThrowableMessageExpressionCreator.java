/*
 * Fills an exception's message from a Throwable obtained by reflection. Exception and unknown
 * values are accepted. When no reflected object exists, a failure reason is reported to the
 * solver, the message stays unset, and the method still returns true. A reflected object that is
 * not a Throwable makes it return false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.misc;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

public class ThrowableMessageExpressionCreator implements ExpressionCreator {
	
	private final Value exceptionValue;
	private final Value messageValue;
	
	public ThrowableMessageExpressionCreator(Value exceptionValue, Value messageValue) {
		this.exceptionValue = exceptionValue;
		this.messageValue = messageValue;
	}
	
	// message = exception.getMessage()
	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		if (exceptionValue == null
			|| (exceptionValue.getIxnevioType() != IxnevioType.EXCEPTION && exceptionValue.getIxnevioType() != IxnevioType.UNKNOWN))
		{
			return false;
		}

		if (exceptionValue.getObjectReturnedUsingReflection() != null) {
			Object objectValue = exceptionValue.getObjectReturnedUsingReflection();
			if (!(objectValue instanceof Throwable)) {
				return false;
			}

			String message = ((Throwable) objectValue).getMessage();
			// getMessage can return null, and that null is passed to RegularContent.create
			// unchanged.
			messageValue.setContent(RegularContent.create(message));
		} else {
			// Reporting a failure does not change the return value, which is still true below.
			solver.reportFailure(ExpressionCreatorFailureReasons.THROWABLE_UNFILLED_VALUE);
		}

		return true;
	}
}
