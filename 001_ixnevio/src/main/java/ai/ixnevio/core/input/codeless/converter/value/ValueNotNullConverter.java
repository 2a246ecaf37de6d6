/*
 * Maps a value marked as not-null to the fixed text not null, with no inputs or links.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import java.util.List;
import java.util.Set;

public class ValueNotNullConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.NOT_NULL;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value)  {
    // Returns a null uuid and a false final flag, and records only the value itself as analyzed.
    return new ValueConverterResult(null, "not null", Set.of(), Set.of(), List.of(value), false);
  }
}
