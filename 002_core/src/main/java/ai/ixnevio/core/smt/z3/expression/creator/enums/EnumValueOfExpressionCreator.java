/*
 * Models Enum.valueOf for a string name. A concrete name is resolved against the enum's constants,
 * producing either the constant or an IllegalArgumentException value. An unknown name makes the
 * target a symbolic enum whose encoded name must equal the string expression.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;

import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class EnumValueOfExpressionCreator implements ExpressionCreator {

    private final String enumType;
    private final Value name;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // Returns false when any input is missing or the name is not typed as a string.
        if (enumType == null || name == null || target == null || !TypeUtil.isString(name.getValueType())) {
            return false;
        }
        ClassUtil classUtil = new ClassUtil(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (name.isFilled()) {
            String[] enumConstants = classUtil.getEnumConstantNames(enumType);
            Class<Enum> enumClass = (Class<Enum>) typeUtil.loadClass(enumType);
            // The name must exactly match a constant name, as Enum.valueOf requires. A miss turns
            // the target into an exception value instead of throwing here.
            if (Arrays.stream(enumConstants).anyMatch(s -> s.equals(name.getContentValue()))) {
                target.setContent(RegularContent.create(Enum.valueOf(enumClass, (String) name.getContentValue())));
            } else {
                Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.IllegalArgumentException");
                target.copy(classLoader, exceptionValue);
            }
        } else {
            // The target is typed as the enum first; its encoded name is then tied to the string
            // by an equality assertion.
            target.setIxnevioType(IxnevioType.ENUM);
            target.setValueType(classLoader, enumType);
            Expr strExpr = solver.getStringExpr(name);
            Expr enumExpr = solver.getEnumHelper().getNameExpr(target);
            BoolExpr eqExpr = solver.getContext().mkEq(strExpr, enumExpr);
            solver.addAssertion(eqExpr);
        }
        return true;
    }
}
