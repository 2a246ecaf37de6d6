/*
 * Writes "target.name = value" for a STATE_VERIFICATION_FIELD parameter, pairing a field of the
 * target object with the rendered value of the parameter.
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

public class InputParameterStateVerificationOfFieldConverter extends InputParameterConverter {

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.STATE_VERIFICATION_FIELD;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        Value referenceValue = inputParameter.getValue();
        // Any inputs the value needs are collected first, so they precede the assignment line in
        // the returned set.
        String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, links, referenceValue);
        // For a parameter named "count" whose value renders as "5" the line reads "target.count =
        // 5".
        CodelessInputOutput result = new CodelessInputOutput("target." + inputParameter.getName() + " = " + returnExpression, links);
        inputsOutputs.add(result);
        return inputsOutputs;
    }
}
