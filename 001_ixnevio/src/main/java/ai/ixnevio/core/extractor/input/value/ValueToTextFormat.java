/*
 * Turns a captured value into a Java source expression. The kind is checked first: enum constants
 * become ClassName.CONSTANT, class values become ClassName.class, the THIS kind becomes "target",
 * and NULL or private inner class/lambda kinds give null. Any other value is matched by its
 * declared valueType to a typed literal, with quoted and escaped strings and chars. Types that
 * match nothing fall back to the content's own toString.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import org.apache.commons.text.StringEscapeUtils;

@UtilityClass
public class ValueToTextFormat {

    static String toTextFormat(IxnevioType ixnevioType,
                               Object contentValue,
                               String genericValueType,
                               String valueType,
                               Content content,
                               ClassNameExtractor classNameExtractor
    ) {
        if (ixnevioType == IxnevioType.ENUM) {
            if (contentValue == null) {
                throw new IllegalArgumentException("contentValue cannot be null for ENUM ixnevioType");
            }
            // A non-Enum value is used through its toString, so a stored constant name works as
            // well as a live enum.
            final String strEnumValue = contentValue instanceof Enum<?> ? ((Enum<?>) contentValue).name() : contentValue.toString();
            return classNameExtractor.extractClassName(valueType) + "." + strEnumValue;
        } else if (List.of(IxnevioType.NULL, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA).contains(ixnevioType)) {
            return null;
        } else if (ixnevioType == IxnevioType.THIS) {
            return "target";
        } else if (ixnevioType == IxnevioType.CLASS) {
            // A generic type containing a wildcard, such as Class<?>, cannot name a class, so the
            // value's own toString is used instead.
            boolean useGenericValueType = genericValueType != null && !genericValueType.contains("?");
            return classNameExtractor.extractClassName(useGenericValueType ? genericValueType : contentValue.toString()) + ".class";
        }
        return switch (valueType) {
            case "java.lang.String", "java.lang.CharSequence" -> '"' + escapeString(contentValue) + '"';
            // Numeric types get a suffix, cast or parse call, e.g. long 5 gives 5L, byte 3 gives
            // (byte) 3 and double 1.5 gives Double.parseDouble("1.5").
            case "java.lang.Long", "long" -> contentValue + "L";
            case "java.lang.Float", "float" -> "Float.parseFloat(\"" + contentValue + "\")";
            case "java.lang.Double", "double" -> "Double.parseDouble(\"" + contentValue + "\")";
            case "java.lang.Byte", "byte" -> "(byte) " + contentValue;
            case "java.lang.Character", "char" -> '\'' + treatChar(contentValue) + '\'';
            case "java.lang.Short", "short" -> "(short) " + contentValue;
            case "java.lang.Integer", "int" -> contentValue.toString();
            case "java.math.BigDecimal" -> "new BigDecimal(\"" + contentValue + "\")";
            case "java.math.BigInteger" -> "new BigInteger(\"" + contentValue + "\")";
            // Composite values such as arrays or objects render through their Content; with no
            // content the result is null.
            default -> content != null ? content.toString() : null;
        };
    }

    private static String treatChar(Object contentValue) {
        if (Objects.isNull(contentValue)) return null;

        if (contentValue instanceof Integer) {
            // An Integer is read as a char code, so 65 becomes A before it is escaped.
            contentValue = (char) (int) contentValue;
        } else if ("'".equals(contentValue.toString())) {
            // escapeJava leaves single quotes as they are, which would end a char literal early,
            // so a lone quote is escaped here.
            return "\\'";
        }
        return escapeString(contentValue);
    }

    private static String escapeString(Object value) {
        if (Objects.isNull(value)) return null;

        return StringEscapeUtils.escapeJava(value.toString());
    }
}
