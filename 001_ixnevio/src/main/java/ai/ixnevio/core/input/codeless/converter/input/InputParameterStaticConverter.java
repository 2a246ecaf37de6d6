/*
 * Turns a STATIC input parameter into one codeless line of the form "Type.method(params) ->
 * returnExpression", together with any inputs its values need first. The type text comes from
 * TypeConverter. A MOCK value is also run through the context's values converter so that its
 * inputs are collected. The inherited helpers render the parameters and the return expression into
 * their own link sets, with positions counted from the start of each piece. Those links are then
 * shifted into the target string and merged with a method link. The result set keeps insertion
 * order, so prerequisite inputs come before the call line, which is added last.
 */
package ai.ixnevio.core.input.codeless.converter.input;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResultWithDeclarationInfo;
import ai.ixnevio.core.input.codeless.converter.value.TypeConverter;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InputParameterStaticConverter extends InputParameterMethodExercisedAbstractConverter {

    /**
     * Injected by Guice; it produces the type text written before the method name.
     */
    @Inject
    private TypeConverter typeConverter;

    @Override
    public boolean apply(CodelessConverterContext context, InputParameter inputParameter) {
        return inputParameter.getType() == InputParameterType.STATIC;
    }

    @Override
    public Set<CodelessInputOutput> convert(CodelessConverterContext context,
                                            List<InputParameter> allInputParameters,
                                            InputParameter inputParameter) {
        ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        // A LinkedHashSet keeps the order in which inputs are added and drops duplicates, so the
        // same declaration from several values appears once.
        Set<CodelessInputOutput> inputsOutputs = new LinkedHashSet<>();
        String executedOn;
        // Only REAL and MOCK values are accepted; any other IxnevioType throws. A MOCK value also
        // adds its own inputs before the call is written.
        if (inputParameter.getValue().getIxnevioType() == IxnevioType.REAL) {
            // REAL and MOCK produce the same type text; only MOCK contributes the converter's
            // inputs.
            executedOn = typeConverter.toType(inputParameter.getValue()) ;
        } else if (inputParameter.getValue().getIxnevioType() == IxnevioType.MOCK) {
            ValueConverterResultWithDeclarationInfo result = converter.convert(context, inputParameter.getValue());
            inputsOutputs.addAll(result.getInputs());
            executedOn = typeConverter.toType(inputParameter.getValue()) ;
        } else {
            throw new IxnevioException("Invalid value type for input parameter " + inputParameter);
        }
        // Kept separate because the parameter links and the return-expression links need different
        // offsets.
        Set<CodelessClassLink> parameterLinks = new LinkedHashSet<>();
        Set<CodelessClassLink> returnExpressionLinks = new LinkedHashSet<>();

        // Appends any inputs the parameters need to inputsOutputs and fills parameterLinks, with
        // positions relative to the returned parameter text.
        String parameters = extractParameterOfMethodExercised(context, allInputParameters, inputParameter, inputsOutputs, parameterLinks);
        Value returnValue = inputParameter.getMethodExercised().getReturnValue();
        // The return value shares inputsOutputs with the parameters, so its declarations also come
        // before the call line.
        String returnExpression = valueToExpression(context, allInputParameters, inputsOutputs, returnExpressionLinks, returnValue);

        String methodName = inputParameter.getMethodExercised().getName();
        // Example: executedOn "Math", methodName "max", parameters "1, 2" and return "2" give
        // "Math.max(1, 2) -> 2".
        String target = String.format("%s.%s(%s) -> %s", executedOn, methodName, parameters, returnExpression);
        // shift link positions to where the parameters and the return expression start inside the target text
        parameterLinks = LinksUtil.adjustLinks(parameterLinks, executedOn.length() + methodName.length() + 2);
        // Adds the lengths of executedOn, methodName and parameters, plus 3 and 4, to cover ".",
        // "(" and ") -> ". For "Math.max(1, 2) -> 2" this is 4+3+3+4+4 = 18, which is where "2"
        // starts.
        returnExpressionLinks = LinksUtil.adjustLinks(returnExpressionLinks, executedOn.length() + methodName.length() + 3 + parameters.length() + ") ->".length());

        // Built on the full target text for the value's own type and the method name; it is added
        // after the shifted parameter links.
        CodelessClassLink staticLink = new CodelessLinkProvider().getCodelessMethodLink(target, inputParameter.getValue().getValueType(), methodName);
        parameterLinks.add(staticLink);
        parameterLinks.addAll(returnExpressionLinks);
        // The call line is added after every input collected above.
        inputsOutputs.add(new CodelessInputOutput(target, parameterLinks));

        return inputsOutputs;
    }
}
