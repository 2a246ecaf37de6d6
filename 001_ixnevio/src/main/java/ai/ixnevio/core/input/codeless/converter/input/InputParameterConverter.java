/*
 * Base for the converters that turn one input parameter into codeless lines, each a
 * CodelessInputOutput made of an expression and the class links positioned inside it. Subclasses
 * report through apply which parameters they handle and build the lines in convert.
 * valueToExpression is the shared step that turns one value into text.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResultWithDeclarationInfo;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.List;
import java.util.Set;

public abstract class InputParameterConverter {

    public abstract boolean apply(CodelessConverterContext context, InputParameter inputParameter);

    public abstract Set<CodelessInputOutput> convert(CodelessConverterContext context, List<InputParameter> allInputParameters, InputParameter inputParameter);

    /**
     * True when more than one input parameter refers to the value, matched either by equality or
     * by an equal UUID among that parameter's values.
     */
    private boolean isUsedInMoreThanOneInputParameter(List<InputParameter> allInputParameters, Value value) {
        return allInputParameters.stream().filter(ip -> ip.getAllValues().contains(value) || ip.getAllValues().stream().anyMatch(av -> av.getUuid().equals(value.getUuid()))).toList().size() > 1;
    }

    protected String valueToExpression(final CodelessConverterContext context, final List<InputParameter> allInputParameters, final Set<CodelessInputOutput> inputsOutputs,
                                       final Set<CodelessClassLink> linksToBeAdjusted, final Value value) {
        final String returnExpression;
        final ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        // The inputs produced by the conversion are added whichever branch follows.
        final ValueConverterResultWithDeclarationInfo resultWithDeclarationInfo = converter.convert(context, value);
        inputsOutputs.addAll(resultWithDeclarationInfo.getResult().getInputs());
        // A value shared by several parameters is written as its id reference and contributes no
        // links. Its own declaration line is added unless the converter reports it as already
        // handled.
        if (isUsedInMoreThanOneInputParameter(allInputParameters, value)) {
            returnExpression = resultWithDeclarationInfo.getResult().getIdReference();
            if (!resultWithDeclarationInfo.isDeclarationAlreadyHandled()) {
                final CodelessInputOutput currentAsInputOutput = resultWithDeclarationInfo.getResult().getCurrentAsInputOutput();
                if (currentAsInputOutput != null) {
                    inputsOutputs.add(currentAsInputOutput);
                }
            }
        } else {
            // A value used once is written inline; its links are relative to the returned
            // expression, so the caller must shift them to where the expression sits in its line.
            linksToBeAdjusted.addAll(resultWithDeclarationInfo.getResult().getLinks());
            returnExpression = resultWithDeclarationInfo.getResult().getExpression();
        }

        return returnExpression;
    }

}
