/*
 * Converts values tagged as input-stream values by taking the inner value their content wraps and
 * handing it to the global converter held by the context.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContentValue;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

public class ValueInputStreamValueConverter implements ValueConverter {

  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.INPUT_STREAM_VALUE;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    ValuesGlobalConverter converter = context.getValuesGlobalConverter();
    // Missing content gives a null-value result instead of a failure.
    if (value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    if (value.getContent() instanceof InputStreamContentValue) {
      InputStreamContentValue content = (InputStreamContentValue) value.getContent();
      return converter.convert(context, content.getValue()).getResult();
    }

    // Content of any other class gives null, so callers must handle a null result.
    return null;
  }
}
