/*
 * Models an equals call between two values, storing the boolean outcome in the result value. If
 * the two values already compare equal, or are both filled, the result is set directly. Otherwise
 * their Z3 expressions are equated and the equation is linked to the result. If the expressions
 * are missing or differ in sort, a fresh boolean is created for the result and its uuid is
 * exposed; callBack then receives the decided boolean and, when it is true, makes both values the
 * same reference.
 */
package ai.ixnevio.core.smt.z3.expression.creator.object;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.handler.IfInstructionHandler;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ObjectEqualsExpressionCreator implements ExpressionCreatorWithCallbackWhenBooleanConstraintDefined {

    private final Value object1Value;
    private final Value object2Value;
    private final Value resultValue;
    /**
     * Stays null unless create took the fallback path that leaves the result to callBack.
     */
    private String uuidNecessaryCallback;

    public ObjectEqualsExpressionCreator(final Value object1Value, final Value object2Value,
            final Value resultValue) {
        this.object1Value = object1Value;
        this.object2Value = object2Value;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (object1Value == null || object2Value == null) {
            return false;
        }
        // Objects.equals defers to Value's own equals, so values that already compare equal give
        // true without touching the solver.
        final boolean areEquals = Objects.equals(object1Value, object2Value);
        if (areEquals) {
            resultValue.setContent(RegularContent.create(true));
        } else {
            // Two filled values that are not equal give false.
            if (object1Value.isFilled() && object2Value.isFilled()) {
                resultValue.setContent(RegularContent.create(false));
            } else {
                return treatUnfilledCase(z3ContextManager);
            }
        }
        return true;
    }

    private boolean treatUnfilledCase(Z3ContextManager z3ContextManager) {
        // The types must be related by inheritance in one direction or the other; unrelated types
        // make create fail.
        if (!objectsHaveCompatibleType()) {
            return false;
        }

        if (objectsDoNotHaveCompatibleGenericType()) {
            return false;
        }

        final Context context = z3ContextManager.getContext();
        final Expr<? extends Sort> expressionForValue1 = z3ContextManager.createExpressionForValue(object1Value);
        final Expr<? extends Sort> expressionForValue2 = z3ContextManager.createExpressionForValue(object2Value);
        // Missing expressions or differing sorts mean no direct Z3 equation can be formed.
        if (expressionForValue1 == null || expressionForValue2 == null || !z3ContextManager.obtainSortOfExpression(
                expressionForValue1).equals(z3ContextManager.obtainSortOfExpression(expressionForValue2))) {
            // When either value has sequence expressions, the callback fallback is not used and
            // create fails.
            if (z3ContextManager.getSequenceValueExpressions(object1Value) != null
                    || z3ContextManager.getSequenceValueExpressions(object2Value) != null) {
                return false;
            }
            // The result is resolved later through the callback
            z3ContextManager.createBoolExpr(resultValue);
            uuidNecessaryCallback = resultValue.getUuid();
        } else {
            final BoolExpr boolExpr = context.mkEq(expressionForValue1, expressionForValue2);
            // The equation is registered against the result, so the result is true exactly when
            // the two expressions are equal.
            z3ContextManager.addResultPairToMap(boolExpr, resultValue);
        }
        return true;
    }

    private boolean objectsDoNotHaveCompatibleGenericType() {
        // Generic types count only when at least one is set. They must then also be related by
        // inheritance in either direction, or the values are treated as incompatible.
        return (StringUtils.isNotEmpty(object1Value.getGenericValueType())
                || StringUtils.isNotEmpty(object2Value.getGenericValueType())) && !ClassUtil.isSecondClassInheritsFromFirstOrSame(
                object1Value.getGenericValueType(), object2Value.getGenericValueType())
                && !ClassUtil.isSecondClassInheritsFromFirstOrSame(object2Value.getGenericValueType(),
                object1Value.getGenericValueType());
    }

    private boolean objectsHaveCompatibleType() {
        return ClassUtil.isSecondClassInheritsFromFirstOrSame(object1Value.getValueType(),
                object2Value.getValueType()) || ClassUtil.isSecondClassInheritsFromFirstOrSame(
                object2Value.getValueType(), object1Value.getValueType());
    }

    @Override
    public String getUuidNecessaryCallback() {
        return uuidNecessaryCallback;
    }

    @Override
    public void callBack(boolean booleanConstraint, Z3ContextManager z3ContextManager) {
        // Only a true outcome changes the values; false leaves them as they are.
        if (booleanConstraint) {
            IfInstructionHandler.adjustValuesToBeSameReference(object1Value, object2Value);
        }
    }

}
