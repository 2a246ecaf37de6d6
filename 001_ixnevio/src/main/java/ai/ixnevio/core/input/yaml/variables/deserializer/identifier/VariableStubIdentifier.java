/*
 * Matches text whose argument part, captured as group 2 by the RegexPartsHelper patterns, parses
 * as declarations through DeclarationTranslator, and rejects any text containing a double quote.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer.identifier;

import ai.ixnevio.core.input.translator.internal.DeclarationTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.regex.Matcher;

public class VariableStubIdentifier implements VariableIdentifier {

    @Override
    public boolean apply(JsonNode node) {
        Map.Entry<String, JsonNode> next = node.fields().next();
        String value = next.getValue().asText();
        // isMatchWithNew is tried first and isMatchWithEval only if it fails; a double quote
        // anywhere turns down either result.
        return (isMatchWithNew(value) || isMatchWithEval(value)) && !value.contains("\"");
    }

    boolean isMatchWithEval(String value) {
        Matcher matcherWithEval = RegexPartsHelper.getInstance().getMatcherWithEval(value);
        if (matcherWithEval != null) {
            String parameters = matcherWithEval.group(2);
            return isValidParameters(parameters);
        }
        return false;
    }

    boolean isMatchWithNew(String value) {
        Matcher matcherWithNew = RegexPartsHelper.getInstance().getMatcher(value);
        if (matcherWithNew != null) {
            String parameters = matcherWithNew.group(2);
            return isValidParameters(parameters);
        }
        return false;
    }

    /**
     * A successful parse counts as valid and only IllegalArgumentException counts as invalid, so
     * any other exception from extractDeclarations propagates out of apply.
     */
    boolean isValidParameters(String parameters) {
        try {
            DeclarationTranslator.getInstance().extractDeclarations(parameters);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
