/*
 * Writes NULL values as a VariableNullYAML holding just the uuid, and reads them back with the
 * declared type from the context's uuid type cache. No type pairs are contributed, so the type
 * depends on what the cache already holds for the uuid.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableNullYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableNullCreator implements VariableCreator {

  @Override
  public boolean apply(TranslatorContext context,
      Value value) {
    return value.getIxnevioType() == IxnevioType.NULL;
  }

  @Override
  public boolean apply(TranslatorContext context,
      VariableYAML variable) {
    // A plain variable whose value is "NULL" also counts as null. The exception is a variable the
    // context recorded as added as a string, where the text is a string value rather than a null.
    return (variable instanceof VariableNullYAML) ||
        ("NULL".equals(variable.getValue()) && !context.wasVariableAddedAsString(
            variable.getName()));
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context,
      Value value) {
    return List.of(new VariableNullYAML(value.getUuid()));
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variable) {
    String uuid = variable.getName();
    // The value's class comes only from the cache entry for this uuid, since the YAML stores none.
    UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
    Value value = new Value(IxnevioType.NULL, null, uuidTypePair.getFullClassName(),
        uuidTypePair.getFullGenericClassName());
    value.setUuid(variable.getName());
    return value;
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
    return Collections.emptyList();
  }
}
