/*
 * Turns a RESULT parameter into a line that is just the rendered value, with links left unshifted
 * since the expression starts the line. The line is joined after the inputs collected while
 * rendering it using SetUtils.union, which returns an unmodifiable view over both sets rather than
 * a new set.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;

public class InputParameterResultConverter extends InputParameterConverter {

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.RESULT;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {
        Value returnValue = inputParameter.getValue();
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        Set<CodelessClassLink> returnExpressionLinks = new LinkedHashSet<>();
        String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, returnExpressionLinks, returnValue);
        CodelessInputOutput result = new CodelessInputOutput(returnExpression, returnExpressionLinks);
        // If an equal line is already among the collected inputs, it appears only once in the
        // union.
        return SetUtils.union(inputsOutputs, Set.of(result));
    }
}
