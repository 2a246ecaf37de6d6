/*
 * Maps VOID values to and from YAML variables that hold only the uuid name. No type information is
 * stored or needed, so toValue always rebuilds the value with the type name "void".
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableVoidYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableVoidCreator implements VariableCreator{

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.VOID;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableVoidYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        return List.of(new VariableVoidYAML(value.getUuid()));
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variable) {
        // The type name is fixed, because a void variable carries nothing else to read from the
        // YAML.
        Value value = new Value(IxnevioType.VOID, "void");
        value.setUuid(variable.getName());
        return value;
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        // Adds no cache entries, since there is no type for other variables to resolve against.
        return Collections.emptyList();
    }
}
