/*
 * Base for creators whose YAML variables carry fields that point to other variables through "REF
 * <uuid>" strings. createFieldStubFromPropertiesMap writes those references and records each
 * referenced type in the uuid type cache. createUuidTypePairFromFields reads the types back from
 * the YAML field declarations, and extractFields turns each reference into a value using that
 * cache. The static helpers fetch TypeTranslator from DependencyInjector because they cannot reach
 * the injected instance fields, which subclasses use directly.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypeCache;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ExtractedType;
import ai.ixnevio.core.input.translator.internal.ParameterExercisedTranslator;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class VariableWithFieldsCreator implements VariableCreator {

    @Inject
    ParameterExercisedTranslator parameterExercisedTranslator;

    @Inject
    TypeTranslator typeTranslator;

    public static List<FieldStubYAML> createFieldStubFromPropertiesMap(TranslatorContext context,
                                                                       Map<String, Value> propertiesMap) {
        TypeTranslator typeTranslator = DependencyInjector.getInstanceFromInjector(TypeTranslator.class);
        return propertiesMap
                .entrySet()
                .stream()
                .map(pm -> {
                    String uuid = pm.getValue().getUuid();
                    String fullType = pm.getValue().getValueType();
                    String fullGenericType = pm.getValue().getGenericValueType();
                    ImportedType importedType = context.getImportsHandler().add(pm.getValue());
                    // Caching the pair here lets later lookups by this uuid, such as
                    // extractFields, find the full and generic types.
                    context.getUuidTypeCache().add(new UuidTypePair(uuid, fullType, fullGenericType));
                    // For example, a property named count whose value has uuid abc gives a field
                    // stub with name "count" and reference "REF abc".
                    return new FieldStubYAML(typeTranslator.toYamlType(importedType), pm.getKey(),
                            "REF " + uuid);
                })
                .toList();
    }

    List<VariableYAML> createVariablesFromParametersValues(TranslatorContext context,
                                                           List<Value> parameterValues) {
        // Each value goes back through the VariableCreators dispatcher, so nested objects produce
        // their own variable lists. These are flattened in input order.
        VariableCreators variableCreator = DependencyInjector.getInstanceFromInjector(VariableCreators.class);
        return parameterValues
                .stream()
                .map(v -> variableCreator.toVariable(context, v))
                .flatMap(Collection::stream)
                .toList();
    }

    public static List<UuidTypePair> createUuidTypePairFromFields(TranslatorContext context,
                                                                  List<FieldStubYAML> fields) {
        TypeTranslator typeTranslator = DependencyInjector.getInstanceFromInjector(TypeTranslator.class);
        return fields
                .stream()
                .map(field -> {
                    // Strips the prefix, so "REF abc" becomes the uuid "abc".
                    String refUuid = field.getRef().replace("REF ", "");
                    ExtractedType extractedReturnType = typeTranslator.extractType(field.getType());
                    // The YAML field type uses short names; the imports handler resolves them to
                    // full class and generic names.
                    String fullReturnType = context.getImportsHandler().get(extractedReturnType.getType());
                    String fullGenericReturnType = context.getImportsHandler()
                            .getGenericType(extractedReturnType.getGenericType());
                    return new UuidTypePair(refUuid, fullReturnType, fullGenericReturnType);
                }).toList();
    }

    public static Map<String, Value> extractFields(TranslatorContext context,
                                                   List<FieldStubYAML> fields) {
        UuidTypeCache uuidTypeCache = context.getUuidTypeCache();
        CachedValueTranslator valueTranslator = context.getValueTranslator();
        return fields
                .stream()
                .map(p -> {
                    String refUuid = p.getRef().replace("REF ", "");
                    // Expects a cache entry for every referenced uuid, normally filled through
                    // createUuidTypePairFromFields.
                    UuidTypePair uuidTypePair = uuidTypeCache.get(refUuid);
                    return Map.entry(p.getName(),
                            valueTranslator.createValueWithCache(uuidTypePair.getFullClassName(), refUuid));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
