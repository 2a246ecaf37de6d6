/*
 * Maps BASIC values to plain VariableYAML entries that hold the raw content, and maps them back by
 * casting the YAML text to the type recorded in the uuid/type cache.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableBasicCreator implements VariableCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
       return value.getIxnevioType() == IxnevioType.BASIC;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variableYAML) {

        // For an entry flagged as null-valued, the check uses the YAML value's runtime class.
        // Otherwise the cached type must be basic, Object, a CharSequence or Serializable.
        UuidTypePair uuidTypePair = context.getUuidTypeCache().get(variableYAML.getName());

        if (uuidTypePair.isNullValue()) {
            String contentType = variableYAML.getValue().getClass().getName();
            return TypeUtil.isBasicType(contentType);
        } else {
            String fullClassName = uuidTypePair.getFullClassName();
            return TypeUtil.isBasicType(fullClassName) ||
                    TypeUtil.isObjectClass(fullClassName) ||
                    TypeUtil.isCharSequence(fullClassName) ||
                    TypeUtil.isSerializableInterface(fullClassName);
        }
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        return List.of(new VariableYAML(value.getUuid(), value.getContentValue()));
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {

        UuidTypePair uuidTypePair = context.getUuidTypeCache().get(variableYAML.getName());

        // Null-valued entries and entries declared as Object take the YAML value's runtime type.
        // For example, a declared Object holding YAML 5 (an Integer) becomes java.lang.Integer, so
        // the cast below always receives a concrete type.
        String fullType = uuidTypePair.isNullValue() || TypeUtil.isObjectClass(uuidTypePair.getFullClassName()) ?
                variableYAML.getValue().getClass().getTypeName() : uuidTypePair.getFullClassName();

        // The YAML value is turned into a string and cast again, so the content's Java type
        // follows fullType rather than the type the YAML parser produced.
        Object castedValue = TypeUtil.cast(variableYAML.getValue().toString(), fullType);

        Value value = new Value(
                IxnevioType.BASIC,
                RegularContent.create(castedValue),
                fullType
        );
        value.setUuid(variableYAML.getName());

        return value;
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
        return Collections.emptyList();
    }
}
