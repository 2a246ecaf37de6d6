/*
 * Builds a line "uuid.field -> value" for a FIELD_ACCESS input parameter, recording that reading
 * the field yields the field's return value. The accessed object's value and the field's return
 * value both go through the values converter so their extra inputs are collected. The return value
 * is then rendered with valueToExpression. Links for the object and field come from
 * CodelessLinkProvider over the whole line, and the return expression's links are shifted behind
 * the arrow.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResultWithDeclarationInfo;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InputParameterFieldAccessConverter extends InputParameterConverter {

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.FIELD_ACCESS;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter) {
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();

        final ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        final ValueConverterResultWithDeclarationInfo valueResult = converter.convert(context, inputParameter.getValue());

        final Value fieldReturnValue = inputParameter.getFieldAccess().getReturnValue();
        final ValueConverterResultWithDeclarationInfo fieldReturnResult = converter.convert(context, fieldReturnValue);

        inputsOutputs.addAll(valueResult.getInputs());
        inputsOutputs.addAll(fieldReturnResult.getInputs());

        // The value's UUID is the name written before the dot.
        String valueUuid = inputParameter.getValueUuid();
        String fieldAccessed = inputParameter.getName();
        Set<CodelessClassLink> returnExpressionLinks = new LinkedHashSet<>();
        // Converts the field's return value once more, this time to get its text and the links
        // within it.
        String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, returnExpressionLinks, fieldReturnValue);

        String target = String.format("%s.%s -> %s", valueUuid, fieldAccessed, returnExpression);
        Set<CodelessClassLink> fieldLinks = new CodelessLinkProvider().getCodelessClassAndFieldLink(target, valueUuid, inputParameter.getValue().getValueType(), fieldAccessed);
        // Adjust the links to account for the offset caused by concatenating the strings
        returnExpressionLinks = LinksUtil.adjustLinks(returnExpressionLinks, valueUuid.length() + fieldAccessed.length() + 1 + " -> ".length());
        fieldLinks.addAll(returnExpressionLinks);
        inputsOutputs.add(new CodelessInputOutput(target, fieldLinks));

        return inputsOutputs;
    }
}
