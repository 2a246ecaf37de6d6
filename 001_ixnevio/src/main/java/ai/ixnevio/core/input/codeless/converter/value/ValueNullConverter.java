/*
 * Maps a value whose type is NULL to a null-value result, the same result the container converters
 * return when their content is missing.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

public class ValueNullConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.NULL;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value)  {
    // The context is unused, so the result depends only on the value.
    return new NullValueConverterResult(value);
  }
}
