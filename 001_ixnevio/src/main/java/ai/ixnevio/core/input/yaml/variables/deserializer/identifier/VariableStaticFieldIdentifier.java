/*
 * Matches first-field text that the shared RegexPartsHelper static-field pattern accepts, then
 * rejects any text with an opening parenthesis so call expressions are excluded.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.regex.Matcher;

public class VariableStaticFieldIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        Matcher matcher = RegexPartsHelper.getInstance().getMatcherWithEvalStaticField(value);
        // A null matcher is taken as no match, and any '(' in the text rules out a call
        // expression.
        return matcher != null && !value.contains("(");
    }
}
