/*
 * Maps a value whose type is UNKNOWN to the fixed text unknown, with no inputs or links.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import java.util.List;
import java.util.Set;

public class ValueUnknownConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.UNKNOWN;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    // Neither the context nor the value's content is read. The uuid is null and the final flag is
    // false.
    return new ValueConverterResult(null, "unknown", Set.of(), Set.of(), List.of(value), false);

  }
}
