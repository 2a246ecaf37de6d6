/*
 * Renders EXCEPTION values as "throw NEW Type(args)". Constructor arguments come from
 * NewInstanceContent, each converted through the context's global values converter. Their inputs,
 * links and analyzed values are merged into the result, and a class link for the exception type is
 * added.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResultWithDeclarationInfo;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ValueExceptionConverter implements ValueConverter {

    /**
     * Injected by Guice; it gives the exception type text.
     */
    @Inject
    private TypeConverter typeConverter;

    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.EXCEPTION;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
        String type = typeConverter.toType(value);
        ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
        List<Value> analyzedValues = new ArrayList<>();
        analyzedValues.add(value);
        // Stays empty for null content or any content other than NewInstanceContent, which gives a
        // no-argument constructor call.
        String parameters = "";
        if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
            parameters = newInstanceContent.getParameters().stream().map(pv -> {
                // Each argument is inserted by its full expression, unlike array and collection
                // elements, which use their id reference. Argument links are collected without a
                // position shift.
                ValueConverterResultWithDeclarationInfo result = converter.convert(context, pv.getValue());
                inputs.addAll(result.getInputs());
                links.addAll(result.getResult().getLinks());
                analyzedValues.addAll(result.getAnalyzedValues());
                return result.getExpression();
            }).collect(Collectors.joining(", "));
        }
        // Example: type "IllegalStateException" with one string argument gives throw NEW
        // IllegalStateException("msg").
        String expression = "throw NEW " + type + "(" + parameters + ")";
        CodelessClassLink link =  new CodelessLinkProvider().getCodelessClassLink(expression, type, value.getValueType());
        links.add(link);
        // Unlike the inline converters, this result carries the value's uuid and ends with true.
        return new ValueConverterResult(value.getUuid(), expression, inputs, links, analyzedValues, true);
    }
}
