/*
 * Translates ANY-typed values to and from VariableAnyYAML entries, which carry only a uuid; when
 * the YAML is read back, the declared and generic types come from the context's uuid/type cache.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableAnyYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableAnyCreator implements VariableCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.ANY;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableAnyYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        return List.of(new VariableAnyYAML(value.getUuid()));
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variable) {

        // The variable name doubles as the uuid and as the cache key, and both class names set
        // below come only from that cache entry.
        String uuid = variable.getName();

        UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);

        // Content is null because an ANY value holds no concrete value, only its types.
        final Value value = new Value(
                IxnevioType.ANY,
                null,
                uuidTypePair.getFullClassName(),
                uuidTypePair.getFullGenericClassName());
        value.setUuid(variable.getName());

        return value;
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        // An any variable references no other variables, so it adds no entries to the type cache.
        return Collections.emptyList();
    }
}
