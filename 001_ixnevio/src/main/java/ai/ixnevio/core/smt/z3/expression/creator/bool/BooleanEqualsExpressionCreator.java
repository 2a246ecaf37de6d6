/*
 * Computes the result of calling equals with one argument on a boolean local. An argument that is
 * not BASIC, a local of type NULL, or an argument not declared as java.lang.Boolean gives false at
 * once. Two filled values are compared directly. Otherwise an equality between their Z3 boolean
 * expressions is registered as the condition that defines the result, and create returns true on
 * every path.
 */
package ai.ixnevio.core.smt.z3.expression.creator.bool;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BooleanEqualsExpressionCreator implements ExpressionCreator {

    private final Value localValue;
    private final Value parameterValue;
    private final Value returnValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        // Both a non-BASIC argument and a NULL local fall through to the else branch, which yields
        // false.
        if (parameterValue.getIxnevioType() == IxnevioType.BASIC && localValue.getIxnevioType() != IxnevioType.NULL) {
            if (!parameterValue.getValueType().equals("java.lang.Boolean")) {
                returnValue.setContent(RegularContent.create(false));
            } else {
                if (localValue.isFilled() && parameterValue.isFilled()) {
                    // Compares the raw contents with equals, so true against true gives true and
                    // true against false gives false.
                    boolean b = localValue.getContentValue().equals(parameterValue.getContentValue());
                    returnValue.setContent(RegularContent.create(b));
                } else {
                    //create BoolExpr
                    BoolExpr valueExpr = z3ContextManager.createBoolExpr(localValue);
                    BoolExpr paramExpr = z3ContextManager.createBoolExpr(parameterValue);
                    BoolExpr boolExpr = z3ContextManager.getContext().mkEq(valueExpr, paramExpr);
                    // No content is set here; the result is bound to the equality expression
                    // through the manager's result map.
                    z3ContextManager.addResultPairToMap(boolExpr, returnValue);
                }
            }
        } else {
            returnValue.setContent(RegularContent.create(false));
        }
        return true;
    }
}
