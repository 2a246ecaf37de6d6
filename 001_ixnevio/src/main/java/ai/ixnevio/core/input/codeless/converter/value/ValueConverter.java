package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

/**
 * One converter for each IxnevioType. apply selects it and convert renders the value.
 */
public interface ValueConverter {

    boolean apply(Value value);

    ValueConverterResult convert(CodelessConverterContext context, Value value);

}
