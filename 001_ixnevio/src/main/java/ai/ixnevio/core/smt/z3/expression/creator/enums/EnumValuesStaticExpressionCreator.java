/*
 * Models the static values() of an enum class by building array content on the result value. Each
 * constant name is resolved with Enum.valueOf and wrapped in an ENUM value holding the constant's
 * name and the class name.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.HashMap;
import java.util.Map;

public class EnumValuesStaticExpressionCreator implements ExpressionCreator
{
    private final String className;
    private final Value resultValue;

    public EnumValuesStaticExpressionCreator(String className, Value resultValue)
    {
        this.className = className;
        this.resultValue = resultValue;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {
        String[] strNames = ClassUtil.getEnumConstantNames(className);
        Class enumClass = TypeUtil.loadClass(className);

        Map<Integer, Value> mapValues = new HashMap<>();
        // Indices start at 0 and follow the order of the names array; for names X and Y the array
        // is {0=X, 1=Y}.
        int count = 0;
        for (String vName : strNames)
        {
            // Resolving each name through the loaded class makes any name that is not one of its
            // constants throw IllegalArgumentException here.
            Enum<?> anEnum = Enum.valueOf(enumClass, vName);
            Value value = Value.builder().ixnevioType(IxnevioType.ENUM)
                    .content(RegularContent.create(anEnum.name())).valueType(className).build();
            mapValues.put(count++, value);
        }
        resultValue.setContent(new ArrayContent(mapValues));
        return true;
    }
}
