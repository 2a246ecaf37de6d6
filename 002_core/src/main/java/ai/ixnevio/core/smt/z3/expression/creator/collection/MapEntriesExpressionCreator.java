/*
 * Builds the target's collection suggested content from the elements of a source's array content.
 * PAIR elements are kept as they are and supply the key and value types. OBJECT elements that
 * carry a reflected object are treated as Map.Entry and turned into new pairs of BASIC key and
 * value. Other elements are skipped. If the source content is not an ArrayContent, the target is
 * left unchanged. create always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds a collection of key/value pairs from the array content of a map value.
 */
public class MapEntriesExpressionCreator implements ExpressionCreator {

    private final Value sourceValue;
    private final Value targetValue;

    public MapEntriesExpressionCreator(Value sourceValue, Value targetValue) {
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (this.sourceValue.getSuggestedContent() instanceof ArrayContent arrayContent) {
            List<Value> entries = new ArrayList<>();
            // Types are learned only from PAIR elements met earlier in iteration order, so
            // reflected entries that come before any pair take their types from runtime classes.
            String keyType = null;
            String valueType = null;
            for (Value value : arrayContent.getValues().values()) {
                if (value.getIxnevioType() == IxnevioType.PAIR) {
                    entries.add(value);
                    // A pair is inspected only while a type is still missing, and a null type on
                    // one side leaves that side open for later pairs to fill.
                    if (keyType == null || valueType == null) {
                        var pairContent = (PairContent) value.getContent();
                        if (pairContent.getKey().getValueType() != null) {
                            keyType = pairContent.getKey().getValueType();
                        }
                        if (pairContent.getValue().getValueType() != null) {
                            valueType = pairContent.getValue().getValueType();
                        }
                    }
                } else if (value.getIxnevioType() == IxnevioType.OBJECT && 
                		Objects.nonNull(value.getObjectReturnedUsingReflection())) {
                    // The raw cast requires the reflected object to implement Map.Entry.
                    var entry = (Map.Entry) value.getObjectReturnedUsingReflection();
                    Value key = Value.builder()
                            .ixnevioType(IxnevioType.BASIC)
                            .valueType(keyType == null && entry.getKey() != null ? entry.getKey().getClass().getCanonicalName() : keyType)
                            .content(RegularContent.create(entry.getKey()))
                            .build();
                    Value valueObject = Value.builder()
                            .ixnevioType(IxnevioType.BASIC)
                            .valueType(valueType == null && entry.getValue() != null ? entry.getValue().getClass().getCanonicalName() : valueType)
                            .content(RegularContent.create(entry.getValue()))
                            .build();
                    Value pair = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(key, valueObject)).build();
                    entries.add(pair);
                }
            }
            // Entries keep the iteration order of the array content's values.
            this.targetValue.setSuggestedContent(new CollectionContent(entries));
        }

        return true;
    }
}
