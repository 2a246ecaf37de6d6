/*
 * Converts a value holding a Java class literal into a YAML variable whose text is "EVAL
 * ShortName.class", and parses that text back into a value. The class name passes through the
 * context's imports handler: `add` yields the short name written out, and `get` restores the full
 * name on reading. No UUID/type pairs are contributed.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableClassYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableClassCreator implements VariableCreator {
    @Override
    public boolean apply(TranslatorContext context, Value value) {
        // Selected only by the value's type tag, so any CLASS value ends up here whatever its
        // content holds.
        return value.getIxnevioType() == IxnevioType.CLASS;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableClassYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        // The content string is normalised before import, and the returned short name is what
        // appears in the text.
        String classType = context.getImportsHandler().add(ClassUtil.standardTypeName(value.getContentValueToString()));
        String valueStr = String.format("%s %s.class", "EVAL", classType);
        return List.of(new VariableClassYAML(value.getUuid(), valueStr));
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        // A class literal references no other variables, so there is nothing to type ahead of
        // parsing.
        return Collections.emptyList();
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        String uuid = variableYAML.getName();
        // Group 1 is everything between "EVAL " and the trailing class suffix, excluding dots, for
        // example "EVAL Foo.class" gives "Foo".
        String regex = "^EVAL\\s([^.]*).class$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(variableYAML.getValue().toString()); // EVAL class.class
        if (matcher.matches()) {
            String shortClassName = matcher.group(1);
            String fullClassName = context.getImportsHandler().get(shortClassName);
            UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
            // When the resolved class is java.lang.Object, the generic type is taken from the
            // cached pair for this UUID; otherwise it is the resolved class name.
            String genericValueType = TypeUtil.isObjectClass(fullClassName) ? ClassUtil.standardTypeName(uuidTypePair.getFullGenericClassName()) : fullClassName;
            Value value = new Value(IxnevioType.CLASS, RegularContent.create(fullClassName), "java.lang.Class", genericValueType);
            value.setUuid(uuid);
            return value;
        }
        // A non-matching text yields null, which VariableCreators.toValue neither caches nor
        // returns.
        return null;
    }
}
