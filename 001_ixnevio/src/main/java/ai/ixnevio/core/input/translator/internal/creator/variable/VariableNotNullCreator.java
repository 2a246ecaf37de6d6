/*
 * Writes NOT_NULL values as a VariableNotNullYAML holding only the uuid, and reads them back with
 * the type taken from the context's uuid type cache. It contributes no pairs to that cache, so the
 * resulting type depends on whatever the cache holds for the uuid when toValue runs.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableNotNullYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableNotNullCreator implements VariableCreator {

  @Override
  public boolean apply(TranslatorContext context,
                       Value value) {
    return value.getIxnevioType() == IxnevioType.NOT_NULL;
  }

  @Override
  public boolean apply(TranslatorContext context,
                       VariableYAML variable) {
    return variable instanceof VariableNotNullYAML;
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context,
                                       Value value) {
    // No type is written, so the YAML form alone does not record what kind of object was non-null.
    return List.of(new VariableNotNullYAML(value.getUuid()));
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variable) {
    String uuid = variable.getName();
    // The class and generic class are copied from the cached pair exactly as stored.
    UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
    Value value = new Value(IxnevioType.NOT_NULL, null, uuidTypePair.getFullClassName(),
        uuidTypePair.getFullGenericClassName());
    value.setUuid(variable.getName());
    return value;
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
    return Collections.emptyList();
  }
}
