/*
 * Adds to the base converter the rendering of an exercised method's argument list as one
 * comma-separated string, with links positioned within that string. Each argument first passes
 * through MethodParameterExercisedConverter to collect its extra inputs and is then rendered by
 * valueToExpression. Callers still have to shift the returned links to where the argument string
 * sits in their own line.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.MethodParameterExercisedConverter;
import ai.ixnevio.core.input.codeless.converter.ParametersUtil;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResultWithDeclarationInfo;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class InputParameterMethodExercisedAbstractConverter extends InputParameterConverter {

    @Inject
    private MethodParameterExercisedConverter methodParameterExercisedConverter;

    protected String extractParameterOfMethodExercised(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter, Set<CodelessInputOutput> inputsOutputs, Set<CodelessClassLink> links) {
        StringBuilder parametersStr = new StringBuilder();

        inputParameter.getMethodExercised().getParameters().forEach(me -> processMethodParameter(context, allInputParameters, inputsOutputs, links, parametersStr, me));
        // Each argument was followed by ", ", so the separator after the last one is removed; with
        // no arguments the result is empty.
        ParametersUtil.removeTrailingCommaAndSpace(parametersStr);
        return parametersStr.toString();
    }

    private void processMethodParameter(CodelessConverterContext context, List<InputParameter> allInputParameters, Set<CodelessInputOutput> inputsOutputs,
            Set<CodelessClassLink> links, StringBuilder parametersStr, MethodParameterExercised me) {
        Set<CodelessClassLink> localLinks = new LinkedHashSet<>();
        ValueConverterResultWithDeclarationInfo result = methodParameterExercisedConverter.convert(context, me);
        inputsOutputs.addAll(result.getInputs());
        String expression = valueToExpression(context, allInputParameters, inputsOutputs, localLinks, me.getValue());
        // The offset is taken before this argument is appended: with first argument "a", the
        // second starts at 3, after "a, ".
        localLinks = LinksUtil.adjustLinks(localLinks, parametersStr.length());
        links.addAll(localLinks);
        parametersStr.append(expression).append(", ");
    }
}
