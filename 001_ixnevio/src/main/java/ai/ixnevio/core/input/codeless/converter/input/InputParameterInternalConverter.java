/*
 * Describes a call on the object under test as "target.method(args) -> result" for INTERNAL
 * parameters. Arguments come from extractParameterOfMethodExercised and the return value from
 * valueToExpression, and their links are moved to their place in the line. A method link is added
 * only when the parameter list also holds a constructor parameter, whose value type the method is
 * linked to.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;
import ai.ixnevio.core.input.codeless.form.CodelessMethodLink;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InputParameterInternalConverter extends InputParameterMethodExercisedAbstractConverter {

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.INTERNAL;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {

        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        Set<CodelessClassLink> parameterLinks = new LinkedHashSet<>();
        Set<CodelessClassLink> returnExpressionLinks = new LinkedHashSet<>();
        // Requires an exercised method: getMethodExercised() is read without a null check.
        Value returnValue = inputParameter.getMethodExercised().getReturnValue();
        String methodExercised = inputParameter.getMethodExercised().getName();
        String parameters = extractParameterOfMethodExercised(context, allInputParameters, inputParameter, inputsOutputs, parameterLinks);
        String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, returnExpressionLinks, returnValue);
        String target = "target.";
        String targetStr = String.format("%s%s(%s) -> %s", target, methodExercised, parameters, returnExpression);
        // Arguments begin after "target." (7 characters), the method name and "(".
        parameterLinks = LinksUtil.adjustLinks(parameterLinks, target.length() + methodExercised.length() + 1);
        // Adjust the links to account for the offset caused by concatenating the strings
        returnExpressionLinks = LinksUtil.adjustLinks(returnExpressionLinks, (target.length() + methodExercised.length() + 1) + parameters.length() + ") -> ".length());
        // Link the method to the type of the constructed target, if there is a constructor
        InputParameter constructor = allInputParameters.stream().filter(ip -> ip.getType() == InputParameterType.CONSTRUCTOR).findFirst().orElse(null);
        if (constructor != null) {
            CodelessMethodLink methodLink = new CodelessLinkProvider().getCodelessMethodLink(targetStr, constructor.getValue().getValueType(), methodExercised);
            parameterLinks.add(methodLink);
        }
        parameterLinks.addAll(returnExpressionLinks);
        inputsOutputs.add(new CodelessInputOutput(targetStr, parameterLinks));

        return inputsOutputs;
    }
}
