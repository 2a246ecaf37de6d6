/*
 * Renders a list of exercised parameters as a comma-separated argument string. It converts each
 * value with the global values converter and shifts each value's links to its position in the
 * joined string. It also adds the converters' extra inputs and analyzed values to collections the
 * caller passes in.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Singleton;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class ParameterExercisedConverter {

    /**
     * inputs, links and analyzedValues are filled in place, so they must be mutable. An empty
     * content list returns "".
     */
    public String convertParameters(CodelessConverterContext context,
                                    List<ParameterExercised> content,
                                    Set<CodelessInputOutput> inputs,
                                    Set<CodelessClassLink> links,
                                    List<Value> analyzedValues) {
        StringBuilder parametersStr = new StringBuilder();
        ValuesGlobalConverter converter = context.getValuesGlobalConverter();
        content.forEach( p -> {
            processParameter(context, inputs, links, analyzedValues, parametersStr, converter, p);
        });
        // Each parameter appends ", ", so the last separator is stripped here.
        ParametersUtil.removeTrailingCommaAndSpace(parametersStr);
        return parametersStr.toString();
    }

    private void processParameter(CodelessConverterContext context,
                                  Set<CodelessInputOutput> inputs,
                                  Set<CodelessClassLink> links,
                                  List<Value> analyzedValues,
                                  StringBuilder parametersStr,
                                  ValuesGlobalConverter converter,
                                  ParameterExercised p) {

        Set<CodelessClassLink> localLinks = new LinkedHashSet<>();
        ValueConverterResultWithDeclarationInfo result = converter.convert(context, p.getValue());
        localLinks.addAll(result.getResult().getLinks());
        inputs.addAll(result.getInputs());
        analyzedValues.addAll(result.getAnalyzedValues());
        String expression = result.getExpression();
        // The offset is the builder length before this expression is appended. After "1, " (length
        // 3), a link 0 to 3 in "foo()" becomes 3 to 6.
        links.addAll(LinksUtil.adjustLinks(localLinks, parametersStr.length()));
        parametersStr.append(expression).append(", ");
    }
}
