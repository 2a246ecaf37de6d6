/*
 * Turns a YAML list of field expressions into FieldStubYAML stubs: getFieldStubYAMLS walks the
 * array under a key and passes each entry's text to the static parser, keeping only entries that
 * parse.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;
import ai.ixnevio.core.input.yaml.FieldStubYAML;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public interface VariableYAMLWithFieldsDeserializerHandler extends VariableYAMLDeserializerHandler {

    default List<FieldStubYAML> getFieldStubYAMLS(JsonNode node, String fieldsName) {
        List<FieldStubYAML> fieldsStr = new ArrayList<>();
        if (node.has(fieldsName)) {
            // A missing key yields an empty list, and a present value that is not a sequence fails
            // this cast.
            ArrayNode fields = (ArrayNode) node.get(fieldsName);
            for (JsonNode fieldExpression : fields) {
                FieldStubYAML fieldStubYAML = getFieldStubYAMLFromFieldExpressionText(fieldExpression.asText());
                if (fieldStubYAML != null) {
                    fieldsStr.add(fieldStubYAML);
                }
            }

        }
        return fieldsStr;
    }

    static FieldStubYAML getFieldStubYAMLFromFieldExpressionText(String fieldExpressionText) {
        // Expected form: "<type> <name> = REF <reference>"
        Matcher matcher = TranslatorRegex.extract(fieldExpressionText, "([^ ]*)\\s+([^ ]*)\\s+=\\s+REF\\s+(.+)");
        FieldStubYAML fieldStubYAML = null;
        if (matcher != null) {
            // For "String name = REF other" the groups are String, name and other, in constructor
            // order; text that does not match returns null.
            fieldStubYAML = new FieldStubYAML(matcher.group(1), matcher.group(2), matcher.group(3));
        }
        return fieldStubYAML;
    }
}
