/*
 * Converts enum values to YAML text of the form "EVAL Enum.valueOf(ShortType, CONSTANT)" and
 * parses such text back. The enum type goes through the imports handler in both directions, while
 * the constant name is kept as plain text.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableEnumYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableEnumCreator implements VariableCreator {
    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.ENUM;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableEnumYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        String enumType = context.getImportsHandler().add(value.getValueType());
        // For example, value type com.x.Color with content RED, imported as Color, gives "EVAL
        // Enum.valueOf(Color, RED)".
        String valueStr = String.format("%s %s(%s, %s)", "EVAL", "Enum.valueOf", enumType, value.getContentValueToString());
        return List.of(new VariableEnumYAML(value.getUuid(), valueStr));
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
       // An enum constant references no other variables, so no types need announcing.
       return Collections.emptyList();
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        String uuid = variableYAML.getName();
        // Group 1 is the text before the first comma and group 2 follows the comma and whitespace
        // up to a closing parenthesis; "Color, RED" gives "Color" and "RED".
        String regex = "^EVAL Enum.valueOf\\(([^,]*),\\s([^)]*)\\)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(variableYAML.getValue().toString()); // EVAL Enum.valueOf(Enum, VALUE)
        if (matcher.matches()) {
            String shortClassName = matcher.group(1);
            String fullClassName = context.getImportsHandler().get(shortClassName);
            // The constant name is stored as text; only the enum type is resolved to its full
            // name.
            Value value = new Value(IxnevioType.ENUM, RegularContent.create(matcher.group(2)), fullClassName);
            value.setUuid(uuid);
            return value;
        }
        // Text not in this exact form yields null, and the dispatcher then drops the variable.
        return null;
    }
}
