/*
 * Converts pair values (a key and a value held together) to YAML variable entries and back.
 * toVariable registers the types with the context's imports handler and emits the variables for
 * the key and the value. It then appends one VariablePairYAML whose text is "EVAL
 * <factory>(<keyType> <keyUuid>, <valueType> <valueUuid>)". toValue and toUuidTypePair parse that
 * same text through getParts and resolve the short type names through the same imports handler.
 * getMapEntryKeyword and getFullPairClass map between pair classes and factory calls in opposite
 * directions, and Map.entry / java.util.Map$Entry is the fallback for anything unrecognised.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.DeclarationTranslator;
import ai.ixnevio.core.input.translator.internal.ExtractedDeclaration;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.PairRegexParts;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;
import ai.ixnevio.core.input.yaml.variables.VariablePairYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

public class VariablePairCreator implements VariableCreator {

    @Inject private TypeTranslator typeTranslator;
    @Inject private DeclarationTranslator declarationTranslator;

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        // Selection checks only the PAIR tag. toVariable separately requires PairContent and
        // returns an empty list for a PAIR value without it.
        return value.getIxnevioType() == IxnevioType.PAIR;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return (variable instanceof VariablePairYAML);
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        if (value.getContent() instanceof PairContent) {
            // Registers the pair class itself. The returned ImportedType is not used, because the
            // factory keyword is derived from the full value type by getMapEntryKeyword.
            context.getImportsHandler().add(value);

            PairContent pairContent = (PairContent) value.getContent();
            Value keyPair = pairContent.getKey();
            Value valuePair = pairContent.getValue();

            // The short names produced by these registrations are what end up in the text, so
            // reading the text back depends on the same imports handler resolving them again.
            ImportedType importedTypeKey = context.getImportsHandler().add(keyPair);
            ImportedType importedTypeValue = context.getImportsHandler().add(valuePair);

            // For example, a value of type org.apache.commons.lang3.tuple.Pair whose key and value
            // types translate to K and V and have uuids k1 and v1 gives "EVAL Pair.of(K k1, V
            // v1)".
            String valueStr = String.format("%s %s(%s %s, %s %s)",
                    "EVAL",
                    getMapEntryKeyword(value.getValueType()),
                    typeTranslator.toYamlType(importedTypeKey),
                    keyPair.getUuid(),
                    typeTranslator.toYamlType(importedTypeValue),
                    valuePair.getUuid()
            );

            // Key and value go back through the VariableCreators registry, so a nested pair or any
            // other kind of key or value gets its own variables.
            VariableCreators variableCreator = VariableCreators.getInstance();
            List<VariableYAML> valuesVariables =  new ArrayList<>();
            valuesVariables.addAll(variableCreator.toVariable(context, keyPair));
            valuesVariables.addAll(variableCreator.toVariable(context, valuePair));

            // The result holds the key variables, then the value variables, then the pair entry
            // last. For lists, ListUtils.union appends the second list to the first, so duplicates
            // are kept.
            return ListUtils.union(
                    valuesVariables,
                    List.of(new VariablePairYAML(value.getUuid(), valueStr))
            );
        }
        return Collections.emptyList();
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        VariablePairYAML variablePairYAML = (VariablePairYAML) variable;

        // Text that does not match the EVAL pattern, or that does not hold exactly two
        // declarations, yields no type records.
        PairRegexParts parts = getParts(variablePairYAML);
        if (parts == null) return Collections.emptyList();

        // The class and its generic part are resolved separately, each from the short name written
        // in the text.
        UuidTypePair keyPair = new UuidTypePair(
                parts.getKeyUuid(),
                context.getImportsHandler().get(parts.getKeyType().getType()),
                context.getImportsHandler().getGenericType(parts.getKeyType().getGenericType())
        );

        UuidTypePair valuePair = new UuidTypePair(
                parts.getValueUuid(),
                context.getImportsHandler().get(parts.getValueType().getType()),
                context.getImportsHandler().getGenericType(parts.getValueType().getGenericType())
        );

        return List.of(keyPair, valuePair);
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        VariablePairYAML variablePairYAML = (VariablePairYAML) variableYAML;

        // The variable's name becomes the pair's uuid, while the key and value uuids come from
        // inside the text.
        String uuid = variableYAML.getName();

        PairRegexParts parts = getParts(variablePairYAML);

        // On a parse failure toValue returns null rather than throwing.
        if (parts != null) {
            CachedValueTranslator valueTranslator = context.getValueTranslator();

            // This is the reverse of getMapEntryKeyword: "Pair.of" becomes
            // org.apache.commons.lang3.tuple.Pair, and any other method becomes
            // java.util.Map$Entry.
            String fullPairClass = getFullPairClass(parts.getPairMethod());

            String shortKeyClass = parts.getKeyType().getType();
            String shortGenericKeyClass = parts.getKeyType().getGenericType();
            String fullKeyClass = context.getImportsHandler().get(shortKeyClass);
            String fullGenericKeyClass = context.getImportsHandler().getGenericType(shortGenericKeyClass);

            String shortValueClass = parts.getValueType().getType();
            String shortGenericValueClass = parts.getValueType().getGenericType();
            String fullValueClass = context.getImportsHandler().get(shortValueClass);
            String fullGenericValueClass = context.getImportsHandler().getGenericType(shortGenericValueClass);


            // The key and value Values are rebuilt from their resolved classes and the uuids
            // parsed from the text, through the context's cached value translator.
            Value keyPair = valueTranslator.createValueWithCache(fullKeyClass, fullGenericKeyClass, parts.getKeyUuid());
            Value valuePair = valueTranslator.createValueWithCache(fullValueClass, fullGenericValueClass, parts.getValueUuid());
            PairContent pairContent = new PairContent(keyPair, valuePair);

            // The generic type of the pair is "<keyYamlType>,<valueYamlType>", for example "K,V"
            // for the text above.
            String genericValueType = typeTranslator.toYamlType(fullKeyClass, fullGenericKeyClass);
            genericValueType += ",";
            genericValueType += typeTranslator.toYamlType(fullValueClass, fullGenericValueClass);

            Value value = new Value(IxnevioType.PAIR, pairContent, fullPairClass, genericValueType);
            value.setUuid(uuid);

            return value;
        }

        return null;
    }

    // Splits "EVAL <pairMethod>(<keyType> <keyUuid>, <valueType> <valueUuid>)" into its parts
    private PairRegexParts getParts(VariablePairYAML variableYAML) {
        // Group 1 is everything before the first '('. Group 2 is everything inside the parentheses
        // and cannot contain ')', because the closing ')' must end the string.
        Matcher matcher = TranslatorRegex.extract(variableYAML.getValue().toString(),
                "^EVAL ([^(]*)\\(([^)]*)\\)$");
        if(matcher != null) {
            String pairMethod = matcher.group(1);

            List<ExtractedDeclaration> extractedDeclarations = declarationTranslator.extractDeclarations(matcher.group(2));
            // Anything other than exactly two declarations returns null. Callers treat null as no
            // types or no value.
            if (extractedDeclarations.size() != 2) return null;

            ExtractedDeclaration key = extractedDeclarations.get(0);
            ExtractedDeclaration value = extractedDeclarations.get(1);

            return new PairRegexParts(pairMethod,
                    key.getExtractedType(), key.getUuid(),
                    value.getExtractedType(), value.getUuid()
            );
        }
        return null;
    }

    private String getMapEntryKeyword(String valueType) {
        // A null or empty value type defaults to Map.entry, which is the same as the default
        // branch for unrecognised types.
        if (StringUtils.isEmpty(valueType)) return "Map.entry";

        String result;
        switch (valueType) {
            case "org.apache.commons.lang3.tuple.ImmutablePair":
                result = "ImmutablePair.of";
                break;
            case "org.apache.commons.lang3.tuple.Pair":
                result = "Pair.of";
                break;
            default:
                result = "Map.entry";
        }

        return result;
    }

    private String getFullPairClass(String pairMethod) {
        // The nested Map.Entry type is named with '$', its binary class name, not with a dot.
        if (StringUtils.isEmpty(pairMethod)) return "java.util.Map$Entry";

        String result;
        switch (pairMethod) {
            case "ImmutablePair.of":
                result = "org.apache.commons.lang3.tuple.ImmutablePair";
                break;
            case "Pair.of":
                result = "org.apache.commons.lang3.tuple.Pair";
                break;
            default:
                result = "java.util.Map$Entry";
        }

        return result;
    }
}
