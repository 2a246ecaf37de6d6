/*
 * Maps values of type THIS to and from YAML variables that carry only a uuid name. The type is
 * never written to YAML. toUuidTypePair derives it from the context's class name, and toValue
 * reads it back from the uuid type cache by uuid, so that pair must be cached before toValue runs.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableThisYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.THIS;

public class VariableThisCreator implements VariableCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == THIS;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableThisYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        // Only the uuid is written; the class comes later from the context rather than from the
        // YAML.
        return List.of(new VariableThisYAML(value.getUuid()));
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variable) {
        String uuid = variable.getName();
        // Relies on the cache holding an entry for this uuid, such as the one produced by
        // toUuidTypePair.
        UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
        Value value =  new Value(IxnevioType.THIS, uuidTypePair.getFullClassName());
        value.setUuid(variable.getName());
        return value;
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        // Splits the context class name into its class part (left) and generic part (right), which
        // become the pair's full and generic types.
        ImmutablePair<String, String> pairType = ClassUtil.extractClassAndGeneric(context.getClassName());
        return List.of(new UuidTypePair(variable.getName(), pairType.getLeft(), pairType.getRight()));
    }
}
