/*
 * Renders a STATIC_FACTORY_METHOD input as "target = Class.method(params)". The value's content
 * must be a StaticMethodReturnContent; any other content throws. ParameterExercisedConverter
 * renders the parameters, adds their prerequisite inputs to the same ordered set and fills a link
 * set measured from the start of the parameter text. Those links are shifted to where the
 * parameters begin, and a class-and-method link is added.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.ParameterExercisedConverter;
import ai.ixnevio.core.input.codeless.converter.value.TypeConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InputParameterStaticFactoryMethodConverter extends InputParameterConverter {

    @Inject
    private TypeConverter typeConverter;

    /**
     * Injected by Guice; it renders each factory argument and collects the inputs and links that
     * argument needs.
     */
    @Inject
    private ParameterExercisedConverter parameterExercisedConverter;

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.STATIC_FACTORY_METHOD;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context,
                                            List<InputParameter> allInputParameters,
                                            InputParameter inputParameter) {
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        // The pattern match both checks the content kind and binds it for reading the method name
        // and parameters.
        if (inputParameter.getValue().getContent() instanceof StaticMethodReturnContent content) {
            String className = typeConverter.toType(inputParameter.getValue());
            String methodName = content.getMethod();
            Set<CodelessClassLink> parametersLinks = new LinkedHashSet<>();
            // The analyzed-values list passed here is a fresh list that is not kept, so the values
            // it collects are not returned.
            String parameters = parameterExercisedConverter.convertParameters(context, content.getParameters(), inputsOutputs, parametersLinks, new ArrayList<>());
            String target = String.format("target = %s.%s(%s)", className, methodName, parameters);
            // The offset is the length of the text before the parameters. For className "Foo" and
            // methodName "of" it is the length of "target = Foo.of(", which is 16.
            parametersLinks = new LinkedHashSet<>(LinksUtil.adjustLinks(parametersLinks, ("target = " + className + "." + methodName + "(").length()));
            // These links cover the class name and the method name inside the target text.
            parametersLinks.addAll(new CodelessLinkProvider().getCodelessClassAndMethodLink(target, className, inputParameter.getValue().getValueType(), methodName));
            inputsOutputs.add(new CodelessInputOutput(target, parametersLinks));
            return inputsOutputs;
        } else {
            throw new IxnevioException("Static factory method has a invalid content");
        }
    }

}
