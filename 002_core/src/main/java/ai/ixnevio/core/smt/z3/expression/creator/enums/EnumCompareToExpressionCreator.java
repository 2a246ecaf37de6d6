/*
 * Models compareTo between two enum values. When both are concrete, it computes the result by
 * reflection; otherwise it expresses the result in Z3 as the difference of the two ordinals.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumEncoder;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class EnumCompareToExpressionCreator implements ExpressionCreator {

    private final Value left;
    private final Value right;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // A null left operand yields false, so the caller knows nothing was created.
        if (left == null) {
            return false;
        }
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // With both operands filled, the enum class named by the left value's type is loaded and
        // both constants are looked up by name. compareTo returns the ordinal difference, so
        // ordinals 3 and 1 give 2.
        if (left.isFilled() && right.isFilled()) {
            Class<?> enumType = typeUtil.loadClass(left.getValueType());
            Enum constant1 = Enum.valueOf((Class<Enum>) enumType, left.getContentValue().toString());
            Enum constant2 = Enum.valueOf((Class<Enum>) enumType, right.getContentValue().toString());
    
            int comparisonResult = constant1.compareTo(constant2);
            RegularContent cmp = RegularContent.create(comparisonResult);
            target.setContent(cmp);
        } else {
            // Otherwise both sides are encoded as ordinal integer expressions of the left
            // operand's enum class. The target is bound to their difference, which has the same
            // sign as compareTo.
            EnumEncoder encoder = solver.getEnumHelper();
            Context ctx = solver.getContext();
            String enumClassName = left.getValueType();
            
            IntExpr left_value = encoder.getOrdinalExpr(enumClassName, left);
            IntExpr right_value = encoder.getOrdinalExpr(enumClassName, right);
    
            solver.assignExpression(ctx.mkSub(left_value, right_value), target);
        }
        return true;
    }
}
