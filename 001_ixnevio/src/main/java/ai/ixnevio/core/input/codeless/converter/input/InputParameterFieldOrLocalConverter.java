/*
 * Describes a method call on a field or local variable as "uuid.method(args) -> result" for FIELD
 * and LOCAL_VARIABLE parameters. The arguments come from the inherited
 * extractParameterOfMethodExercised and the return value from valueToExpression, each with links
 * relative to its own text. Both link sets are shifted to their place in the full line and joined
 * with a method link on the variable's type. Without an exercised method nothing is written and
 * the set comes back empty.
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

public class InputParameterFieldOrLocalConverter extends InputParameterMethodExercisedAbstractConverter {

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.FIELD || inputParameter.getType() == InputParameterType.LOCAL_VARIABLE;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        String valueUuid = inputParameter.getValueUuid();
        if (inputParameter.getMethodExercised() != null) {
            String methodExercised = inputParameter.getMethodExercised().getName();
            Set<CodelessClassLink> parametersLinks = new LinkedHashSet<>();
            String parameters = extractParameterOfMethodExercised(context, allInputParameters, inputParameter, inputsOutputs, parametersLinks);
            Set<CodelessClassLink> returnExpressionLinks = new LinkedHashSet<>();
            Value returnValue = inputParameter.getMethodExercised().getReturnValue();
            String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, returnExpressionLinks, returnValue);
            String target = createTargetString(valueUuid, methodExercised, parameters, returnExpression);
            // Arguments start after "uuid.method(", which is the two lengths plus 2 for the dot
            // and the opening parenthesis.
            parametersLinks = LinksUtil.adjustLinks(parametersLinks, valueUuid.length() + methodExercised.length() + 2);
            // Adjust the links to account for the offset caused by concatenating the strings
            returnExpressionLinks = LinksUtil.adjustLinks(returnExpressionLinks, valueUuid.length() + methodExercised.length() + 3 + parameters.length() + ") ->".length());
            parametersLinks.add(createMethodLink(target, inputParameter, methodExercised));
            parametersLinks.addAll(returnExpressionLinks);
            inputsOutputs.add(new CodelessInputOutput(target, parametersLinks));
        }
        return inputsOutputs;
    }

    /**
     * The parameters string must be exactly what extractParameterOfMethodExercised returned,
     * because the link offsets in convert are computed from its length.
     */
    private String createTargetString(String valueUuid, String methodExercised, String parameters, String returnExpression) {
        return String.format("%s.%s(%s) -> %s", valueUuid, methodExercised, parameters, returnExpression);
    }

    private CodelessMethodLink createMethodLink(String target, InputParameter inputParameter, String methodExercised) {
        return new CodelessLinkProvider().
                getCodelessMethodLink(target, inputParameter.getValue().getValueType(), methodExercised);
    }
}
