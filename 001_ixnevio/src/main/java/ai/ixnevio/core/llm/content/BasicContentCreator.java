/*
 * Converts a scalar or enum value given as text into RegularContent. The text is used directly or
 * taken from the first map entry. Enums are matched by simple constant name. Other types are cast
 * with TypeUtil, and when the cast gives null the text is read as the name of a public static
 * final field on the target class.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.reflection.MethodInvokerResult;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class BasicContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object objectValue, TestType testType, String variableName, Value valueOrig) {
        String resultValue = NestedContentUtil.getObjectValueOrFirstHashMapValue(objectValue);
        // For enums this empty name matches no constant, so null is stored as the content.
        if ("null".equals(resultValue)) {
            resultValue = "";
        }
        String valueType = valueOrig.getValueType();
        Object defaultValue;
        if (IxnevioType.getIxnevioType(valueType) == IxnevioType.ENUM) {
            defaultValue = getSimpleEnumName(resultValue, valueType);
        } else {
            defaultValue = getDefaultValueForNonEnum(resultValue, valueType);
        }

        RegularContent content = RegularContent.create(defaultValue);

        valueOrig.setContent(content);
        valueOrig.setSuggestedContent(content);

        return content;
    }

    private Object getDefaultValueForNonEnum(String resultValue, String valueType) {
        Object defaultValue;
        // Matching ignores case, so "infinity" also matches; float types get Float's infinity and
        // every other type Double's, while "-Infinity" skips this branch and goes to the cast.
        if ("Infinity".equalsIgnoreCase(resultValue)) {
            if (TypeUtil.isFloat(valueType)) {
                defaultValue = Float.POSITIVE_INFINITY;
            } else {
                defaultValue = Double.POSITIVE_INFINITY;
            }
        } else {
            defaultValue = TypeUtil.cast(resultValue, valueType);
            // The text is then read as a field name; its value is read only when the field is
            // public, static and final on the class that TypeUtil derives from the value type, and
            // otherwise defaultValue stays null.
            if (defaultValue == null) {
                String classType = TypeUtil.fromClassToClassTypeForPrimitives(valueType);

                final boolean isPublicStaticFinalField = ClassWrapper.isStaticMember(classType, resultValue)
                        && ClassWrapper.isPublicMember(classType, resultValue)
                        && ClassWrapper.isFinalMember(classType, resultValue);
                if (isPublicStaticFinalField) {
                    MethodInvokerResult methodInvokerResult = RealMethodCallerUtil.getRealField(classType, resultValue, null);
                    // A failed field read leaves defaultValue null, and that null is what
                    // RegularContent.create receives.
                    if (methodInvokerResult.isHadSuccess()) {
                        defaultValue = methodInvokerResult.getMethodInvokerReturn();
                    }
                }
            }
        }
        return defaultValue;
    }

    public String getSimpleEnumName(String enumName, String valueType) {
        // Only the last dotted segment is kept, so "Color.RED" becomes "RED".
        if (enumName.contains(".")) {
            enumName = enumName.substring(enumName.lastIndexOf(".") + 1);
        }

        String[] enumConstantNames = ClassUtil.getEnumConstantNames(valueType);
        // Returns null when the name is not among the constants that ClassUtil reports for
        // valueType.
        return Arrays.asList(enumConstantNames).contains(enumName) ? enumName : null;
    }
}
