/*
 * Renders an ANY value as "any(Type.class)", using TypeConverter for the type text, with a single
 * class link and no inputs.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;

import com.google.inject.Inject;

import java.util.List;
import java.util.Set;

public class ValueAnyConverter implements ValueConverter {

    /**
     * Injected by Guice; it supplies the type text placed inside "any(...)".
     */
    @Inject
    private TypeConverter typeConverter;

    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.ANY;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
        String type = typeConverter.toType(value);
        String expression = "any(" + type + ".class)";
        // The link covers the type text inside the expression and points at the value's full type.
        CodelessClassLink link = new CodelessLinkProvider().getCodelessClassLink(expression, type, value.getValueType());
        // Has no id and ends with false, as the other inline results here (basic, class and enum)
        // do, while results that carry the value's uuid end with true.
        return new ValueConverterResult(null, expression, Set.of(), Set.of(link), List.of(value), false);
    }
}
