/*
 * Renders ARRAY values in one of three ways. Null content becomes a null result.
 * NewInstanceContent becomes a declaration "uuid = new T[]", which is also emitted as an input.
 * ArrayContent becomes "new T[] { ... }", built from the converted elements. Each element goes
 * through the context's global values converter, and the element's inputs, links and analyzed
 * values are gathered into this result. Any other content yields null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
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

public class ValueArrayConverter implements ValueConverter {

    /**
     * Injected by Guice; it gives the array type text.
     */
    @Inject
    private TypeConverter typeConverter;

    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.ARRAY;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
        ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        // A value with no content is handed to NullValueConverterResult instead of producing an
        // array expression.
        if (value.getContent() == null) {
            return new NullValueConverterResult(value);
        } else if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
            String classType = newInstanceContent.getTarget();
            // Example: uuid "arr1" and target "Foo" give "arr1 = new Foo[]".
            String expression = value.getUuid() + " = new " + classType + "[]";
            CodelessClassLink link = new CodelessLinkProvider().getCodelessClassLink(expression, classType, classType);
            // The declaration expression is returned both as the expression and as an input line
            // sharing the same link.
            return new ValueConverterResult(value.getUuid(),
                                            expression,
                                            Set.of(new CodelessInputOutput(expression, Set.of(link))),
                                            Set.of(link),
                                            List.of(value),
                                            true);
        } else if (value.getContent() instanceof ArrayContent arrayContent) {
            List<Value> analyzedValues = new ArrayList<>();
            Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
            Set<CodelessClassLink> links = new LinkedHashSet<>();
            // The array value itself is recorded first, ahead of the values from its elements.
            analyzedValues.add(value);
            // Elements follow the map's iteration order. Each element is referenced by its id
            // reference, and its links are collected without any position shift.
            String values = arrayContent.getValues().values().stream()
                                                             .map(v -> {
                                                                 ValueConverterResultWithDeclarationInfo result = converter.convert(context, v);
                                                                 analyzedValues.addAll(result.getAnalyzedValues());
                                                                 links.addAll(result.getResult().getLinks());
                                                                 inputs.addAll(result.getInputs());
                                                                 return result.getIdReference();
                                                             })
                                                             .collect(Collectors.joining(", "));
            // For an array value, TypeConverter first reduces the type with TypeUtil.arrayType
            // before shortening it.
            String type =  typeConverter.toType(value);
            String expression = "new " + type + "[]";
            // With no elements, or only blank references, the expression stays "new Foo[]". With
            // references "v1" and "v2" it becomes "new Foo[] { v1, v2 }".
            if (!values.isBlank()) {
                expression = expression + " { " + values + " }";
            }
            return new ValueConverterResult(value.getUuid(),
                                            expression,
                                            inputs,
                                            links,
                                            analyzedValues,
                                            true);
        }
        // Reached for any content that is not null, NewInstanceContent or ArrayContent.
        return null;
    }
}
