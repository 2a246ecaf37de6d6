/*
 * Handles variables whose value refers to another variable as "REF <uuid>". It never creates
 * variables from Values: apply for Values is always false and toVariable returns an empty list. It
 * only reads references back. toValue fetches the referred value from the cached value translator.
 * toUuidTypePair copies a known type from the referring variable to the referred one when the
 * referred one's type is unknown.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableRefCreator implements VariableCreator {

    /**
     * The prefix includes the trailing space, and toValue strips both together.
     */
    public static final String REF_PREFIX = "REF ";

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return false;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        // Selection is by text prefix, not by YAML class, so any variable whose value starts with
        // "REF" is claimed.
        return variable.getValue().toString().startsWith("REF");
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        return Collections.emptyList();
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        if (variable instanceof VariableReferenceYAML) {
            VariableReferenceYAML variableReferenceYAML = (VariableReferenceYAML) variable;

            // Both cache lookups are used without a null check. isNullValue on the result is what
            // marks a type as unknown.
            UuidTypePair fullTypeVariableReferred = context.getUuidTypeCache().get(variableReferenceYAML.getReferredVariable());
            UuidTypePair fullTypeVariable = context.getUuidTypeCache().get(variable.getName());

            // For example, if referred uuid a has an unknown type and the referring variable b is
            // typed java.lang.String, the result is one record for a with java.lang.String and b's
            // generic class.
            if (fullTypeVariableReferred.isNullValue() && !fullTypeVariable.isNullValue()) {
                return List.of(
                        new UuidTypePair(
                                variableReferenceYAML.getReferredVariable(),
                                fullTypeVariable.getFullClassName(),
                                fullTypeVariable.getFullGenericClassName()
                        )
                );
            }
        }

        return Collections.emptyList();
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        // String.replace removes every occurrence of "REF ", so "REF abc" becomes "abc".
        String uuid = variableYAML.getValue().toString().replace(REF_PREFIX, "");

        CachedValueTranslator valueTranslator = context.getValueTranslator();
        return valueTranslator.getValue(uuid);
    }
}
