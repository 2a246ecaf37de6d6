/*
 * Models Enum.compareTo between two enum values. When both are known, it calls the real compareTo
 * on the loaded enum class. Otherwise it registers the difference of the two sides' integer enum
 * expressions as the symbolic result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumExprManager;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;

public class EnumCompareToExpressionCreator implements ExpressionCreator
{
    private final Value value1;
    private final Value value2;
    private final Value resultValue;

    public EnumCompareToExpressionCreator(Value value1, Value value2, Value resultValue)
    {
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {
        // Without a receiver value there is nothing to compare, so the creator reports failure.
        if (value1 == null)
        {
            return false;
        }

        if (value1.isFilled() && value2.isFilled())
        {
            // Both constants are resolved by name in value1's class. Enum.compareTo returns the
            // ordinal difference, so for constants A, B, C, comparing C with A stores 2.
            Class enumClass = TypeUtil.loadClass(value1.getValueType());
            resultValue.setContent(RegularContent.create(Enum.valueOf(enumClass, value1.getContentValue().toString())
                    .compareTo(Enum.valueOf(enumClass, value2.getContentValue().toString()))));
        } else
        {
            EnumExprManager enumExprManager = z3ContextManager.getEnumExprManager();
            Context context = z3ContextManager.getContext();
            String enumFullName = value1.getValueType();
            IntExpr value1Expr = enumExprManager.createEnumExpr(enumFullName, value1);
            IntExpr value2Expr = enumExprManager.createEnumExpr(enumFullName, value2);
            // Subtracting the two integer expressions mirrors that ordinal difference
            // symbolically; both sides are encoded with value1's type name.
            ArithExpr<IntSort> diffExpr = context.mkSub(value1Expr, value2Expr);
            z3ContextManager.addResultPairToMap(diffExpr, resultValue);
        }

        return true;
    }
}
