/*
 * Converts an exercised method parameter by handing its value to the context's global values
 * converter.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.input.codeless.converter.value.ValuesGlobalConverter;

import com.google.inject.Singleton;

@Singleton
public class MethodParameterExercisedConverter {

    /**
     * The context must carry a values converter, since it is read and called without a check.
     */
    public ValueConverterResultWithDeclarationInfo convert(CodelessConverterContext context, MethodParameterExercised parameter) {
        ValuesGlobalConverter valuesGlobalConverter = context.getValuesGlobalConverter();
        return valuesGlobalConverter.convert(context, parameter.getValue());
    }

}
