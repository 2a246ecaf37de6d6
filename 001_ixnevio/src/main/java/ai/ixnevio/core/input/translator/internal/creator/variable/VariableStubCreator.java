/*
 * Converts between a map of named extracted values and YAML field stubs that point at those values
 * by reference, and back again. Building stubs records each value's uuid and full type in the
 * context's uuid-type cache, and shortens the type through the imports handler. extractFields
 * later reads that cache to rebuild each value, so the cache must already hold every referenced
 * uuid in the same context. Parameter values become variables through the injected
 * VariableCreators provider, which may return several variables for one value.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypeCache;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ParameterExercisedTranslator;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class VariableStubCreator implements VariableCreator {

    @Inject
    ParameterExercisedTranslator parameterExercisedTranslator;

    @Inject
    TypeTranslator typeTranslator;

    /**
     * Held as a Provider and resolved on each use rather than at construction.
     */
    final Provider<VariableCreators> variableCreator;

    @Inject
    protected VariableStubCreator(final Provider<VariableCreators> variableCreator) {
        this.variableCreator = variableCreator;
    }

    List<FieldStubYAML> createFieldStubFromPropertiesMap(final TranslatorContext context, final Map<String, Value> propertiesMap) {
        final var fieldStubs = new ArrayList<FieldStubYAML>();
        for (final var entry : propertiesMap.entrySet()) {
            final var key = entry.getKey();

            final var uuid = entry.getValue().getUuid();
            final var fullType = entry.getValue().getValueType();
            // The imports handler registers the full type and returns the short name written into
            // the stub.
            final var shortType= context.getImportsHandler().add(fullType);

            context.getUuidTypeCache().add(new UuidTypePair(uuid, fullType));

            // The ref is the uuid prefixed with "REF ", so uuid abc gives "REF abc".
            // createUuidTypePairFromFields and extractFields strip that prefix to recover the
            // uuid.
            fieldStubs.add(new FieldStubYAML(shortType, key, "REF " + uuid));
        }
        return fieldStubs;
    }

    List<VariableYAML> createVariablesFromParametersValues(final TranslatorContext context, final List<Value> parameterValues) {
        // Each value may yield several variables. They are flattened in input order into one list,
        // which Stream.toList makes unmodifiable.
        return parameterValues.stream()
                .map(v -> variableCreator.get().toVariable(context, v))
                .flatMap(Collection::stream)
                .toList();
    }

    List<UuidTypePair> createUuidTypePairFromFields(final TranslatorContext context, final List<FieldStubYAML> fields) {
        final var uuidTypePairs = new ArrayList<UuidTypePair>();
        for (final var field : fields) {
            // Removes the "REF " prefix added when the stub was built, leaving the bare uuid.
            final var refUuid = field.getRef().replace("REF ", "");
            // Turns the short type back into the full name through the imports handler, the
            // reverse of the add in createFieldStubFromPropertiesMap.
            final var fullType = context.getImportsHandler().get(field.getType());

            uuidTypePairs.add(new UuidTypePair(refUuid, fullType));
        }
        return uuidTypePairs;
    }

    Map<String, Value> extractFields(final TranslatorContext context, final List<FieldStubYAML> fields) {
        final UuidTypeCache uuidTypeCache = context.getUuidTypeCache();
        final CachedValueTranslator valueTranslator = context.getValueTranslator();

        return fields.stream()
                .map(p -> {
                    // The cache already holds the full type, as createFieldStubFromPropertiesMap stores it.
                    final var refUuid = p.getRef().replace("REF ", "");
                    final var fullType = uuidTypeCache.get(refUuid).getFullClassName();
                    return Map.entry(p.getName(), valueTranslator.createValueWithCache(fullType, refUuid));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
