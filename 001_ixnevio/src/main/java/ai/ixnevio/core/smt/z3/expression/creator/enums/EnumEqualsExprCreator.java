/*
 * Models equality between an enum value and another value, either as a branch constraint or as a
 * boolean result. A missing or non-enum second value makes the result false, and two known values
 * are compared directly. Every other case becomes a Z3 equality tied to the result value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumExprManager;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;

import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class EnumEqualsExprCreator implements ExpressionCreator
{
    private final Value value1;
    private final Value value2;
    private final Boolean isEqual;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager ctxManager)
    {
        // With no first operand the comparison cannot be modelled, so false is returned.
        if (value1 == null)
        {
            return false;
        }
        if (value2 != null && value2.getIxnevioType() == IxnevioType.ENUM)
        {
            // A non-null isEqual means the comparison drives a branch: the equality is added as a
            // constraint with the wanted polarity, and no result value is written.
            if (isEqual != null)
            {
                // Enums of different classes are never equal, whatever their ordinals.
                BoolExpr equalsExpression = value1.getValueType().equals(value2.getValueType())
                        ? getBooleanExpression(value1, value2, ctxManager)
                        : ctxManager.getContext().mkFalse();
                ctxManager.addConstraintTryingFirst(value1, value2, equalsExpression, isEqual);
                return true;
            }

            // Without a branch polarity the outcome goes into resultValue: false at once for
            // different classes, a direct content comparison when both values are filled,
            // otherwise a symbolic equality paired with the result.
            if (!value1.getValueType().equals(value2.getValueType()))
            {
                resultValue.setContent(RegularContent.create(false));
            } else if (value1.isFilled() && value2.isFilled())
            {
                resultValue.setContent(RegularContent.create(Objects.equals(value1.getContentValue(), value2.getContentValue())));
            } else
            {
                BoolExpr equalsExpression = getBooleanExpression(value1, value2, ctxManager);
                ctxManager.addResultPairToMap(equalsExpression, resultValue);
            }
            return true;
        }
        // resultValue may be null here, so it is only written when present; the creator still
        // returns true.
        if (resultValue != null)
        {
            resultValue.setContent(RegularContent.create(false));
        }
        return true;
    }

    /**
     * Both sides are encoded with value1's type. Callers first make sure the types match.
     */
    private BoolExpr getBooleanExpression(Value value1, Value value2, Z3ContextManager ctxManager)
    {
        EnumExprManager enumExprManager = ctxManager.getEnumExprManager();

        String enumFullName = value1.getValueType();
        Expr value1Expr = enumExprManager.createEnumExpr(enumFullName, value1);
        Expr value2Expr = enumExprManager.createEnumExpr(enumFullName, value2);

        return ctxManager.getContext().mkEq(value1Expr, value2Expr);
    }
}
