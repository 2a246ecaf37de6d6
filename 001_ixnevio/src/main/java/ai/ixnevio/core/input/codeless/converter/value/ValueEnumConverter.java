/*
 * Renders ENUM values as "Type.CONSTANT" with one class link. Null content gives a null result,
 * content other than RegularContent yields null, and the result has no id or inputs.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;

import com.google.inject.Inject;

import java.util.List;
import java.util.Set;

public class ValueEnumConverter implements ValueConverter {

    /**
     * Injected by Guice; it gives the enum type text written before the constant.
     */
    @Inject
    private TypeConverter typeConverter;

    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.ENUM;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
        if (value.getContent()== null) {
            return new NullValueConverterResult(value);
        } else if (value.getContent() instanceof RegularContent) {
            String enumConstant = value.getContentValueToString();
            String type = typeConverter.toType(value);
            // Example: type "Color" and content "RED" give "Color.RED".
            String expression = type + "." + enumConstant;
            CodelessClassLink link =  new CodelessLinkProvider().getCodelessClassLink(expression, type, value.getValueType());
            return new ValueConverterResult(null, expression, Set.of(), Set.of(link), List.of(value), false);
        }
        // Reached when the content is neither null nor RegularContent.
        return null;
    }
}
