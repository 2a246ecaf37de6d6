/*
 * Models Enum.valueOf for a given enum class name. A known string argument is checked against the
 * constant names, giving either the constant or an IllegalArgumentException value. An unknown
 * string is tied by a Z3 equality to the string form of the symbolic enum result. Missing inputs
 * or a non-string argument make create return false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

import java.util.Arrays;

public class EnumValueOfStaticExpressionCreator implements ExpressionCreator
{
    private final String className;
    private final Value stringValue;
    private final Value resultValue;

    public EnumValueOfStaticExpressionCreator(String className, Value stringValue, Value resultValue)
    {
        this.className = className;
        this.stringValue = stringValue;
        this.resultValue = resultValue;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {
        if (className != null && stringValue != null && resultValue != null
                && TypeUtil.isString(stringValue.getValueType()))
        {
            if (stringValue.isFilled())
            {
                String[] strNames = ClassUtil.getEnumConstantNames(className);
                Class enumClass = TypeUtil.loadClass(className);

                // String.equals against the content means non-string or unmatched content gives no
                // match; a match also makes the String cast below succeed.
                boolean matchFound = Arrays.stream(strNames)
                        .anyMatch(name -> name.equals(stringValue.getContentValue()));
                if (matchFound)
                {
                    resultValue.setContent(RegularContent.create(Enum.valueOf(enumClass,
                            (String) stringValue.getContentValue())));
                } else
                {
                    // Mirrors the real valueOf, which throws IllegalArgumentException for an
                    // unknown name: the result is overwritten with an exception value of that
                    // type.
                    Value exceptionValue = new Value(IxnevioType.EXCEPTION,
                            "java.lang.IllegalArgumentException");
                    resultValue.copy(exceptionValue);
                }

            } else
            {
                // Kind and class are set first because the enum string expression is built from
                // resultValue alone.
                resultValue.setIxnevioType(IxnevioType.ENUM);
                resultValue.setValueType(className);
                Expr<? extends Sort> expressionValue = z3ContextManager.createStringExpr(stringValue);
                Expr<? extends Sort> expressionReturn = z3ContextManager.getEnumExprManager()
                        .createEnumExprAsStringExpr(resultValue);
                z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(expressionValue, expressionReturn));

            }

            return true;
        }

        return false;
    }
}
