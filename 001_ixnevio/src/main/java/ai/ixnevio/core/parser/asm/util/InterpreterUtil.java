/*
 * Builds Value objects for constants found during analysis: enum field references, basic constants
 * and class literals. Each one is created with a final flag set to true.
 */
package ai.ixnevio.core.parser.asm.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class InterpreterUtil {

    public static boolean createValueForEnumCase(FieldStackValue parserStackValueField) {
        // Handles only non-internal fields of enum type, stores the value on the field, and
        // reports whether it did so.
        if (TypeUtil.isEnum(parserStackValueField.getClassType()) && !parserStackValueField.isInternal()) {
            parserStackValueField.setRealValue(createValueForEnum(parserStackValueField));
            return true;
        }
        return false;
    }

    public static Value createValueForEnum(FieldStackValue parserStackValueField) {
        // The identifier has the form "Enum-" + class type + "-" + reference, for example
        // Enum-com.foo.Color-RED.
        return new Value(IxnevioType.ENUM, RegularContent.create(parserStackValueField.getReference()), parserStackValueField.getClassType(), parserStackValueField.getGenericType(), "Enum-" + parserStackValueField.getClassType() + "-" + parserStackValueField.getReference(), true);
    }

    public static Value createBasicValueForConstant(String classType, Object realValue) {
        return new Value(IxnevioType.BASIC, RegularContent.create(realValue), classType, null, null, true);
    }

    public static Value createClassValueForConstant(String className) {
        String shortClassName = ClassUtil.extractClassName(className);
        if (TypeUtil.isArray(shortClassName)) {
            // For an array name, the element type from TypeUtil.arrayType is used, followed by
            // "Array".
            shortClassName = TypeUtil.arrayType(shortClassName) + "Array";
        }
        // The value's type is java.lang.Class, and the literal class is recorded as its generic
        // type.
        return new Value(IxnevioType.CLASS, RegularContent.create(className), "java.lang.Class", className, "class-" + shortClassName, true);
    }
}
