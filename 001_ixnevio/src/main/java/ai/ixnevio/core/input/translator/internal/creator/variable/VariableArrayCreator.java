/*
 * Converts array values between the Value model and VariableArrayYAML. The YAML value is a string
 * such as "NEW <type>[]", and its elements are "REF <uuid>" references to other variables. Writing
 * emits the element variables first and the array variable last. Reading relies on the pattern in
 * getArrayParts: toUuidTypePair uses it to cache each referenced element under the element type,
 * and toValue uses it to rebuild the ArrayContent from the element strings.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ExtractedType;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.ArrayRegexParts;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;
import ai.ixnevio.core.input.yaml.variables.VariableArrayYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.ListUtils;

/**
 * Creates a VariableArrayYAML.
 */
public class VariableArrayCreator extends VariableContainerAbstractCreator {

    @Inject
    private TypeTranslator typeTranslator;

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.ARRAY;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableArrayYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        // Registers the array type with the imports handler, and the returned imported type is
        // then used to write the NEW expression.
        ImportedType importedType = context.getImportsHandler().add(value);

        if (value.getContent() instanceof ArrayContent) {
            ArrayContent arrayContent = (ArrayContent) value.getContent();
            Map<Integer, Value> values = arrayContent.getValues();

            String newArrayStr = String.format("NEW %s", typeTranslator.toYamlType(importedType));
            // Each element goes back through the shared VariableCreators instance, so nested
            // arrays or objects add their own variables ahead of this one.
            List<VariableYAML> valuesVariables = values.values().stream()
                    .map(v -> VariableCreators.getInstance().toVariable(context, v))
                    .flatMap(Collection::stream)
                    .toList();
            // Elements are referenced in the map's iteration order, and toValue later reindexes
            // them from 0 in that same order.
            List<String> elementsList = values.values().stream().map(v -> "REF " + v.getUuid()).toList();

            return ListUtils.union(valuesVariables, List.of(new VariableArrayYAML(value.getUuid(), newArrayStr, elementsList)));
        }
        // An ARRAY value whose content is not ArrayContent produces no variables.
        return Collections.emptyList();
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
        VariableArrayYAML variableArrayYAML = (VariableArrayYAML) v;
        // A value that does not match the NEW pattern gives null parts, and then no type pairs are
        // added.
        ArrayRegexParts parts = getArrayParts(typeTranslator, variableArrayYAML.getValue().toString());

        if (parts == null) {
            return Collections.emptyList();
        }

        String fullType = context.getImportsHandler().get(parts.getClassName());
        String genericFullType = context.getImportsHandler().getGenericType(parts.getGenericType());

        // Each referenced element is cached with the element type rather than the array type; for
        // "NEW String[]", every "REF x" gets the full type that the imports handler resolves for
        // String.
        return variableArrayYAML.getElements()
                .stream()
                .map(value -> {
                    // replace removes every occurrence of "REF ", not only the leading one.
                    String refUuid = value.replace("REF ", "");
                    return new UuidTypePair(refUuid, fullType, genericFullType);
                })
                .toList();
    }

    @Override
    public Value toValue(TranslatorContext context,  VariableYAML variableYAML) {
        VariableArrayYAML variableArrayYAML = (VariableArrayYAML) variableYAML;
        String uuid = variableYAML.getName();

        ArrayRegexParts parts = getArrayParts(typeTranslator, variableArrayYAML.getValue().toString());

        if (parts != null) {
            String fullType = context.getImportsHandler().get(parts.getClassName());
            String fullGenericType = context.getImportsHandler().getGenericType(parts.getGenericType());

            List<Value> values = parseValues(context, variableArrayYAML.getElements(), fullType);

            // The indices are positions in the parsed list, from 0 to size-1, so the original map
            // keys are not kept.
            Map<Integer, Value> valuesWithIndex = IntStream.range(0, values.size())
                    .boxed()
                    .collect(Collectors.toMap(i -> i, values::get));

            ArrayContent arrayContent = new ArrayContent(valuesWithIndex);

            // The array type is the element type plus "[]", which restores the bracket pair that
            // the pattern strips.
            final Value value = new Value(
                    IxnevioType.ARRAY,
                    arrayContent,
                    fullType +"[]",
                    fullGenericType);

            value.setUuid(uuid);

            return value;
        }
        // An unmatched value string returns null instead of throwing.
        return null;
    }

    static ArrayRegexParts getArrayParts(TypeTranslator typeTranslator, String value) {
        // Group 1 is the text before the first bracket, group 2 holds any further bracket pairs,
        // and the final "[]" is dropped. For example, "NEW int[][]" gives "int" and "[]", so the
        // extracted element type is "int[]".
        Matcher matcher = TranslatorRegex.extract(value,
                "^NEW\\s+([^\\[]*)([\\[\\]]*)\\[\\]$");

        if (matcher != null) {
            String shortType = matcher.group(1);
            if (matcher.group(2) != null) {
                shortType += matcher.group(2);
            }

            ExtractedType type = typeTranslator.extractType(shortType);

            return new ArrayRegexParts(type.getType(), type.getGenericType());
        }
        return null;
    }
}
