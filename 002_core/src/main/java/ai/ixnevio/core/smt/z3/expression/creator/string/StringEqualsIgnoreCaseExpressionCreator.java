/*
 * Models String.equalsIgnoreCase. Known contents are compared in Java. Otherwise each operand gets
 * a lower-cased companion value produced by a StringToLowerCaseExpressionCreator, and result is
 * bound to the Z3 equality of the two companions' terms.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class StringEqualsIgnoreCaseExpressionCreator implements ExpressionCreator {

    private final Value left;
    private final Value right;
    private final Value result;

    public StringEqualsIgnoreCaseExpressionCreator(Value left, Value right, Value result) {
        this.left = left;
        this.right = right;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if(left == null || right == null) {
            return false;
        }

        // Only a NULL-typed left short-circuits; a NULL-typed right goes on to the comparison.
        if(left.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        if(left.isFilled() && right.isFilled()) {
            String str1 = (String) left.getContentValue();
            String str2 = (String) right.getContentValue();
            // A null left gives false, and a null right also yields false from equalsIgnoreCase.
            result.setContent(RegularContent.create(str1 != null && str1.equalsIgnoreCase(str2)));
        } else {
            Context context = solver.getContext();

            ValueCreator valueCreator = new ValueCreator(classLoader, null, new UuidGenerator(), null);
            // The companion's uuid is the operand's uuid plus "-lowerCase", so uuid "s1" gives
            // "s1-lowerCase", and the value keeps the operand's value type.
            Value lowerLeft = valueCreator.createNewValue(left.getValueType(), null, null, left.getUuid() + "-lowerCase", null);
            StringToLowerCaseExpressionCreator stringToLowerCaseExpressionCreator1 = new StringToLowerCaseExpressionCreator(left, lowerLeft, StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE);
            // The creator is applied before the companion's term is requested below, so lowerLeft
            // is already tied to left when the equality is built.
            solver.applyCreator(stringToLowerCaseExpressionCreator1);

            Value lowerRight = valueCreator.createNewValue(right.getValueType(), null, null, right.getUuid() + "-lowerCase", null);
            StringToLowerCaseExpressionCreator stringToLowerCaseExpressionCreator2 = new StringToLowerCaseExpressionCreator(right, lowerRight, StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE);
            solver.applyCreator(stringToLowerCaseExpressionCreator2);

            Expr stringExpr1 = solver.getStringExpr(lowerLeft);
            Expr stringExpr2 = solver.getStringExpr(lowerRight);
            // Equality is asserted on the lowered forms only, so "ABC" and "abc" both reduce to
            // "abc" and compare equal.
            solver.assignExpression(context.mkEq(stringExpr1, stringExpr2), result);
        }
        return true;
    }
}
