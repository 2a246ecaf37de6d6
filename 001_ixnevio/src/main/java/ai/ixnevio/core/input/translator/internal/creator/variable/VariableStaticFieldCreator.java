/*
 * Handles object values that are read from a static field, written as "EVAL <ShortClass>.<field>".
 * toVariable registers imports and writes that text. toValue parses it with RegexPartsHelper,
 * resolves the declaring class, and takes the value's own class and generic class from the
 * context's uuid type cache. The text names only the declaring class, so that cache must already
 * hold an entry under the variable's name. The creator contributes no type records of its own.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;
import ai.ixnevio.core.input.yaml.variables.VariableStaticFieldYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class VariableStaticFieldCreator implements VariableCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.OBJECT && (value.getContent() instanceof StaticFieldReturnContent);
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        // Variables that the context records as added as a string are not claimed, even when they
        // are VariableStaticFieldYAML.
        if (context.wasVariableAddedAsString(variable.getName())) return false;

        return (variable instanceof VariableStaticFieldYAML);
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        // The value's own type is registered before the content check, so the import is added even
        // when the method ends up returning an empty list.
        context.getImportsHandler().add(value);

        if (value.getContent() instanceof StaticFieldReturnContent) {
            StaticFieldReturnContent content = (StaticFieldReturnContent) value.getContent();

            String shortClassName = context.getImportsHandler().add(content.getTarget());
            // For example, a target registered as Color with field RED gives "EVAL Color.RED".
            String valueStr = String.format("%s %s.%s", "EVAL", shortClassName, content.getFieldName());

            return List.of(new VariableStaticFieldYAML(value.getUuid(), valueStr));
        }
        return Collections.emptyList();
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        return Collections.emptyList();
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        String uuid = variableYAML.getName();

        RegexPartsHelper regexPartsHelper = RegexPartsHelper.getInstance();
        Matcher matcher = regexPartsHelper.getMatcherWithEvalStaticField(variableYAML.getValue().toString());

        if(matcher != null) {
            String shortStaticClassName = matcher.group(1);
            String fullStaticClassName = context.getImportsHandler().get(shortStaticClassName);

            // The uuid type cache supplies the type of the field's value, which the text itself
            // does not contain.
            UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);

            return new Value(IxnevioType.OBJECT,
                    new StaticFieldReturnContent(fullStaticClassName, matcher.group(2)),
                    uuidTypePair.getFullClassName(), uuidTypePair.getFullGenericClassName(),
                    uuid,
                    false
            );
        }

        // Text that does not match returns null.
        return null;
    }
}
