/*
 * Writes an assignment "name = value" for an INPUT parameter, with the value rendered by
 * valueToExpression and its links shifted past the "name = " prefix.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class InputParameterInputConverter extends InputParameterConverter {

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.INPUT;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {

        LinkedHashSet<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        Value referenceValue = inputParameter.getValue();
        String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, links, referenceValue);
        // When the value's expression is the parameter's own name the line would read "x = x", so
        // only the inputs collected for the value are returned.
        if (!Objects.equals(inputParameter.getName(), returnExpression)) {
            String resultExpression = inputParameter.getName() + " = " + returnExpression;
            // The offset is the name length plus 3 for " = "; for name "x" the value text starts
            // at 4.
            links = LinksUtil.adjustLinks(links, inputParameter.getName().length() + 3);
            CodelessInputOutput result = new CodelessInputOutput(resultExpression, links);
            inputsOutputs.add(result);
        }

        return inputsOutputs;
    }
}
