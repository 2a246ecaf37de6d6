/*
 * Renders COLLECTION values according to their content kind. Null content gives a null result. A
 * method called on a new instance gives "NEW T(args).m(args)". A static call gives "T.m(args)".
 * Collection content gives "new T(args) { ids }". Parameters go through
 * ParameterExercisedConverter, which fills the shared inputs, links and analyzed-values
 * containers. Links are then shifted from the start of their parameter list to its position in the
 * final expression. Content of any other kind yields null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.ParameterExercisedConverter;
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

public class ValueCollectionConverter implements ValueConverter {

    @Inject
    private TypeConverter typeConverter;

    /**
     * Injected by Guice; it renders constructor and method argument lists and collects their
     * inputs, links and values.
     */
    @Inject
    private ParameterExercisedConverter parameterExercisedConverter;

    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.COLLECTION;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
        // Content kinds are checked in order, and a value with no content never reaches the helper
        // methods.
        if (value.getContent() == null) {
            return new NullValueConverterResult(value);
        } else if (value.getContent() instanceof MethodReturnContentFromNewInstance methodReturnContent) {
            return convertMethodReturnContent(context, value, methodReturnContent);
        } else if (value.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
            return convertStaticMethodReturnContent(context, value, staticMethodReturnContent);
        } else if (value.getContent() instanceof CollectionContent collectionContent) {
            return convertCollectionContent(context, value, collectionContent);
        }
        // Reached only for content that matches none of the handled kinds.
        return null;
    }

    /**
     * Constructor arguments and method arguments start at different positions in the expression,
     * so their links are collected in separate sets and shifted by different amounts.
     */
    private ValueConverterResult convertMethodReturnContent(CodelessConverterContext context,
                                                            Value value,
                                                            MethodReturnContentFromNewInstance methodReturnContent) {
        Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        List<Value> analyzedValues = new ArrayList<>();
        String targetClass = methodReturnContent.getTarget();
        String targetMethod = methodReturnContent.getMethod();
        // The collection value itself is recorded before any of its parameter values.
        analyzedValues.add(value);
        Set<CodelessClassLink> methodLinks = new LinkedHashSet<>();
        String constructorParameters = parameterExercisedConverter.convertParameters(context, methodReturnContent.getConstructorParameters(), inputs, links, analyzedValues);
        String methodParameters = parameterExercisedConverter.convertParameters(context, methodReturnContent.getParameters(), inputs, methodLinks, analyzedValues);
        String type = ClassUtil.extractClassName(targetClass);
        // Example: target "Foo", constructor args "a", method "get" and args "b" give "NEW
        // Foo(a).get(b)".
        String expression = "NEW " + type + "(" + constructorParameters + ")." + targetMethod + "(" + methodParameters + ")";
        // Parameter links are relative to their parameter list and are shifted to its place.
        links = new LinkedHashSet<>(LinksUtil.adjustLinks(links, ("NEW " + type + "(").length()));
        // The method argument list starts at expression length minus its own length minus the
        // closing parenthesis. For "NEW Foo(a).get(b)" this is 17-1-1 = 15, the length of "NEW
        // Foo(a).get(".
        links.addAll(LinksUtil.adjustLinks(methodLinks, expression.length() - methodParameters.length() - 1));
        // Added unshifted, because it is built against the complete expression.
        CodelessClassLink link = new CodelessLinkProvider().getCodelessClassLink(expression, type, targetClass);
        links.add(link);
        return new ValueConverterResult(value.getUuid(), expression, inputs, links, analyzedValues, true);
    }

    /**
     * Has a single argument list, so one link set is shifted by the length of "Type.method(".
     */
    private ValueConverterResult convertStaticMethodReturnContent(CodelessConverterContext context,
                                                                  Value value,
                                                                  StaticMethodReturnContent staticMethodReturnContent) {
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
        // A mutable copy, so the parameter converter can append to it after the value itself.
        List<Value> analyzedValues = new ArrayList<>(List.of(value));
        String methodParameters = parameterExercisedConverter.convertParameters(context, staticMethodReturnContent.getParameters(), inputs, links, analyzedValues);
        String type = ClassUtil.extractClassName(staticMethodReturnContent.getTarget());
        String expression = type + "." + staticMethodReturnContent.getMethod() + "(" + methodParameters + ")";
        // Example: "List" and "of" give an offset of 8, the length of "List.of(".
        links = new LinkedHashSet<>(LinksUtil.adjustLinks(links, (type + "." + staticMethodReturnContent.getMethod() + "(").length()));
        links.add(new CodelessLinkProvider().getCodelessClassLink(expression, type, staticMethodReturnContent.getTarget()));
        return new ValueConverterResult(value.getUuid(), expression, inputs, links, analyzedValues, true);
    }

    /**
     * Constructor arguments go inside the parentheses and the element ids go in a trailing brace
     * block.
     */
    private ValueConverterResult convertCollectionContent(CodelessConverterContext context,
                                                          Value value,
                                                          CollectionContent collectionContent) {
        ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        List<Value> analyzedValues = new ArrayList<>(List.of(value));
        String constructorParameters = parameterExercisedConverter.convertParameters(context,
                                                                                     collectionContent.getParameters(),
                                                                                     inputs,
                                                                                     links,
                                                                                     analyzedValues);
        // Elements are converted through the context's global converter and referenced by id.
        // Their inputs and analyzed values are kept, but their links are not added, so the
        // returned links come only from the constructor parameters and no class link is added.
        String values = collectionContent.getValues().stream()
                                                       .map(v -> {
                                                           ValueConverterResultWithDeclarationInfo result = converter.convert(context, v);
                                                           analyzedValues.addAll(result.getAnalyzedValues());
                                                           inputs.addAll(result.getInputs());
                                                           return result.getIdReference();
                                                       })
                                                       .collect(Collectors.joining(", "));
        String type =  typeConverter.toType(value);
        String expression = "new " + type + "(" + constructorParameters + ")";
        // The shift can happen before the element block is appended, because that block only
        // follows the closing parenthesis and does not move earlier positions.
        links = new LinkedHashSet<>(LinksUtil.adjustLinks(links, ("new " + type + "(").length()));
        // Example: type "ArrayList<String>", no constructor arguments and element ids "v1" and
        // "v2" give "new ArrayList<String>() { v1, v2 }". An empty element list leaves "new
        // ArrayList<String>()".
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

}
