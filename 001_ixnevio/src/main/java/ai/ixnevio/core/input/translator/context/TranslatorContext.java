/*
 * Holds the shared state for one translation: the class name, field type/name pairs, the imports
 * handler, the uuid type cache, the value cache and per-path bookkeeping sets. Lombok generates
 * the builder, getters and setters.
 */
package ai.ixnevio.core.input.translator.context;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.input.translator.internal.imports.ImportsHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Setter;

@Data
@Builder
public class TranslatorContext {

    private String className;
    private Set<TypeFieldPair> typeFieldPairs;
    @Setter
    private Set<String> parameters;
    private ImportsHandler importsHandler;
    private UuidTypeCache uuidTypeCache;
    private CachedValueTranslator valueTranslator;
    private List<InputParameter> allInputParameters;
    private Set<String> variablesAlreadyProcessedAsLocalVariable;
    private Set<String> mockValuesNeedClassName;

    /**
     * Returns only the field names from the pairs, as a new set; with no pairs it returns an empty
     * set.
     */
    public Set<String> getFields() {
        if (typeFieldPairs == null)
            return new HashSet<>();
        return typeFieldPairs.stream()
                .map(TypeFieldPair::getField)
                .collect(Collectors.toSet());
    }

    /**
     * Resets the value cache, the type cache and both per-path sets. This needs all four fields to
     * be non-null, which both translate builders ensure.
     */
    public void startPathConversion() {
        valueTranslator.clear();
        uuidTypeCache.clear();
        variablesAlreadyProcessedAsLocalVariable.clear();
        mockValuesNeedClassName.clear();
    }

    public Set<String> getVariablesAlreadyProcessed() {
        return variablesAlreadyProcessedAsLocalVariable;
    }

    /**
     * A name missing from the type cache yields a pair with a null class name, and that null is
     * passed on to TypeUtil.isString.
     */
    public boolean wasVariableAddedAsString(String name) {
        UuidTypePair uuidTypePair = uuidTypeCache.get(name);
        return TypeUtil.isString(uuidTypePair.getFullClassName());
    }
}
