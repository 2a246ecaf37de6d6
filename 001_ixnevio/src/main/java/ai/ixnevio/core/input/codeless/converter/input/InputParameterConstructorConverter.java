/*
 * Builds the constructor call text "target = NEW Type(arg, ...)" for a CONSTRUCTOR input
 * parameter, together with the class links that point into that text and any extra inputs the
 * argument values need. Each argument value becomes an expression through the inherited
 * valueToExpression. Its links are moved to where the argument lands in the growing string, and a
 * final class link for the constructed type is added.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.ParametersUtil;
import ai.ixnevio.core.input.codeless.converter.value.TypeConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InputParameterConstructorConverter extends InputParameterConverter {

    /**
     * Supplies the type name written after NEW.
     */
    @Inject
    private TypeConverter typeConverter;

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.CONSTRUCTOR;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        // Only new-instance content can be printed as a constructor call; any other content raises
        // IxnevioException.
        if (inputParameter.getValue().getContent() instanceof final NewInstanceContent content) {
            final String className = typeConverter.toType(inputParameter.getValue());
            final StringBuilder constructorExpression = new StringBuilder("target = NEW " + className + "(");
            content.getParameters().forEach(
                    (par) -> {
                        Set<CodelessClassLink> localLinks = new LinkedHashSet<>();
                        final String parameterExpression = valueToExpression(context, allInputParameters, inputsOutputs, localLinks, par.getValue()) + ", ";
                        links.addAll(localLinks.stream().map((link) -> {
                            final CodelessClassLink newLink = link.copy();
                            // Shift by the length built so far, before this argument is appended:
                            // for type Foo the prefix "target = NEW Foo(" is 17 characters, so the
                            // first argument's links move by 17 and, once "a, " is added, the
                            // second argument's by 20. Offsets are set on a copy, leaving the link
                            // returned by the value conversion unchanged.
                            newLink.setStart(link.getStart() + constructorExpression.length());
                            newLink.setEnd(link.getEnd() + constructorExpression.length());
                            return newLink;
                        }).toList());
                        constructorExpression.append(parameterExpression);
                    }
            );
            ParametersUtil.removeTrailingCommaAndSpace(constructorExpression);
            constructorExpression.append(")");
            final CodelessClassLink link = new CodelessLinkProvider().getCodelessClassLink(constructorExpression.toString(), className, inputParameter.getValue().getValueType());
            links.add(link);
            // The finished constructor line is added last, after the inputs collected from the
            // arguments.
            inputsOutputs.add(new CodelessInputOutput(constructorExpression.toString(), links));
        } else {
            throw new IxnevioException("Constructor has a invalid content");
        }

        return inputsOutputs;
    }
}
