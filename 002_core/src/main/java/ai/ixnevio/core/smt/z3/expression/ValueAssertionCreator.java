/*
 * Settles an instance check of subject against declaredType by writing a fixed boolean into result
 * whenever the types or contents decide it. The result is left open as a solver boolean only when
 * the subject's type is a proper supertype of declaredType and the subject has neither content nor
 * suggested content. In that case getUuidNecessaryCallback returns the result's uuid, and callBack
 * later narrows the subject's type or marks it NULL according to the solver's answer.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;

import java.util.Objects;

/**
 * Decides whether a value is an instance of a given type. The result is fixed when it can be decided directly;
 * otherwise it is left to the solver and the value's type is updated through the callback.
 */
public class ValueAssertionCreator implements ExpressionCreatorWithCallbackWhenBooleanConstraintDefined {

	private final Value subject;
	private final String declaredType;
	private final Value result;
	private String callbackUuid;
	/**
	 * Holds the subject's type at construction; callBack compares it with the current type to
	 * detect whether that type has changed since then.
	 */
	private String originalValueType;

	public ValueAssertionCreator(Value subject, String declaredType, Value result) {
		this.subject = subject;
		this.declaredType = declaredType;
		this.result = result;
		if(subject != null)
			this.originalValueType = subject.getValueType();
	}


	@Override
	public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
		if(subject == null) {
			return false;
		}

		ClassUtil classUtil = new ClassUtil(classLoader);

		// The result is typed as boolean before any branch runs, so both getBoolExpr below and the
		// fixed contents act on a boolean value.
		result.setValueType(classLoader, boolean.class.getName());


		// A non-null subject whose type already is declaredType or a subtype of it always passes
		// the check.
		if(subject.getIxnevioType() != IxnevioType.NULL && classUtil.isSecondClassInheritsFromFirstOrSame(declaredType, subject.getValueType())) {
			assignResult(true);
		} else if (subject.getIxnevioType() == IxnevioType.NULL) {
			assignResult(false);
		} else if(!classUtil.isSecondClassInheritsFromFirstOrSame(subject.getValueType(), declaredType)) {
			assignResult(false);
		} else if(subject.getContent() == null) {
			if(subject.getSuggestedContent() == null) {
				// With nothing to inspect, the result becomes a free solver boolean whose uuid is
				// kept for the callback.
				z3Solver.getBoolExpr(result);
				callbackUuid = result.getUuid();
			} else {
				String suggestedTarget = null;
				if(subject.getContent() instanceof RegularContent regularContent) {
					suggestedTarget = regularContent.getValue().getClass().getName();
				} else if(subject.getSuggestedContent() instanceof ObjectContent suggestedContent) {
					suggestedTarget = suggestedContent.getTarget();
				}
				assignResult(suggestedTarget != null && classUtil.isSecondClassInheritsFromFirstOrSame(declaredType, suggestedTarget));
			}
		} else {
			String target = null;
			if(subject.getContent() instanceof RegularContent regularContent) {
				target = regularContent.getValue().getClass().getName();
			} else if(subject.getContent() instanceof ObjectContent objectContent) {
				target = objectContent.getTarget();
			}
			assignResult(target != null && classUtil.isSecondClassInheritsFromFirstOrSame(declaredType, target));
		}
		return true;
	}

	private void assignResult(boolean isSuccess) {
		result.setContent(RegularContent.create(isSuccess));
		result.setFixed(true);
		result.setUuid(null);
	}

	@Override
	public String getUuidNecessaryCallback() {
		return callbackUuid;
	}

	@Override
	public void callBack(ClassLoader classLoader, boolean isSuccess) {
		if(isSuccess) {
			if (subject.getContent() == null && subject.getSuggestedContent() == null) {
				subject.setValueType(classLoader, declaredType);
				subject.setGenericValueType(null);
				subject.valueUpdated();
			}
		} else {
			if(Objects.equals(originalValueType, subject.getValueType()) && declaredType.equals(TypeUtil.getDefaultImplementation(subject.getValueType()))) {
				subject.setIxnevioType(IxnevioType.NULL);
				subject.valueUpdated();
			}
		}
	}


}
