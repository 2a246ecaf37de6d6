/*
 * Maps a value marked as THIS to the fixed expression this, with no inputs or links.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import java.util.List;
import java.util.Set;

public class ValueThisConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.THIS;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    // Only the value itself is recorded as analyzed. The uuid is null and the final flag is false.
    return new ValueConverterResult(null, "this", Set.of(), Set.of(), List.of(value), false);
  }
}
