/*
 * Renders BASIC values as inline literals. Null content becomes a null result. Other content is
 * escaped with StringEscapeUtils.escapeJava, and only String-typed values are also wrapped in
 * double quotes. The result has no id, inputs or links.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import java.util.List;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

public class ValueBasicConverter implements ValueConverter {
    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.BASIC;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
        // The null check must come first, because getContentValueToString is read only on the
        // non-null branch.
        if (value.getContent()== null) {
            return new NullValueConverterResult(value);
        } else {
            // Example: String content He said "hi" becomes "He said \"hi\"", while the number 42
            // stays 42. Without escaping, quotes or newlines in the content would end the literal
            // early.
            return new ValueConverterResult(null,
                                            TypeUtil.isString(value.getValueType()) ? "\"" + StringEscapeUtils.escapeJava(value.getContentValueToString()) + "\"" : StringEscapeUtils.escapeJava(value.getContentValueToString()),
                                            Set.of(),
                                            Set.of(),
                                            List.of(value),
                                            false);
        }
    }
}
