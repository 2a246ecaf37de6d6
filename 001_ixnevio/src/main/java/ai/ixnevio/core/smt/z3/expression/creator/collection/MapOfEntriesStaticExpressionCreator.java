/*
 * Builds the entries of a map made from an array of entries, as a list of PAIR values stored on
 * resultValue. Items that are already PAIR values are kept and supply the key and value type
 * names. Items that are objects obtained by reflection are cast to Map.Entry and turned into BASIC
 * key and value values. Other items are dropped; when the input is not an ArrayContent, the result
 * is left untouched, and create returns true in every case.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapOfEntriesStaticExpressionCreator implements ExpressionCreator {
    private final Value inputValue;
    private final Value resultValue;

    public MapOfEntriesStaticExpressionCreator(Value inputValue, Value resultValue) {
        this.inputValue = inputValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (inputValue.getSuggestedContent() instanceof ArrayContent) {
            var arrayContent = (ArrayContent) inputValue.getSuggestedContent();
            List<Value> list = new ArrayList<>();
            String genType1 = null;
            String genType2 = null;
            for (Value v : arrayContent.getValues().values()) {
                if (v.getIxnevioType() == IxnevioType.PAIR) {
                    list.add(v);
                    // Types are read from PAIR items only while one of the two is still unset, so
                    // later pairs do not overwrite them; a pair whose key or value lacks a type
                    // leaves that slot open.
                    if (genType1 == null || genType2 == null) {
                        PairContent pc = (PairContent) v.getContent();
                        if (pc.getKey().getValueType() != null) {
                            genType1 = pc.getKey().getValueType();
                        }
                        if (pc.getValue().getValueType() != null) {
                            genType2 = pc.getValue().getValueType();
                        }
                    }
                } else if (v.getIxnevioType() == IxnevioType.OBJECT && v.getObjectReturnedUsingReflection() != null) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) v.getObjectReturnedUsingReflection();
                    Value key = Value.builder()
                            .ixnevioType(IxnevioType.BASIC)
                            .valueType(genType1 == null && entry.getKey() != null ? entry.getKey().getClass().getCanonicalName() : genType1)
                            .content(RegularContent.create(entry.getKey()))
                            .build();
                    Value value = Value.builder()
                            .ixnevioType(IxnevioType.BASIC)
                            .valueType(genType2 == null && entry.getValue() != null ? entry.getValue().getClass().getCanonicalName() : genType2)
                            .content(RegularContent.create(entry.getValue()))
                            .build();
                    // When the entry came from a two-argument static call, non-BASIC arguments
                    // replace the reflected key and value built above.
                    if (v.getSuggestedContent() instanceof StaticMethodReturnContent) {
                        var staticMethodReturnContent = (StaticMethodReturnContent) v.getSuggestedContent();
                        if (staticMethodReturnContent.getParameters().size() == 2) {
                            Value keyValue = staticMethodReturnContent.getParameters().get(0)
                                    .getValue();
                            Value valueValue = staticMethodReturnContent.getParameters().get(1)
                                    .getValue();
                            handlePairContentItems(keyValue, key);
                            handlePairContentItems(valueValue, value);
                        }
                    }
                    Value pairValue = Value.builder()
                            .ixnevioType(IxnevioType.PAIR)
                            .content(new PairContent(key, value))
                            .build();
                    list.add(pairValue);
                }
            }
            resultValue.setSuggestedContent(new CollectionContent(list));
        }
        return true;
    }

    /**
     * Copies content, suggested content, type and uuid from the argument into the built value, but
     * only when the argument is not BASIC; the value type set from the reflected entry is kept.
     */
    private void handlePairContentItems(Value keyValue, Value key) {
        if (keyValue.getIxnevioType() != IxnevioType.BASIC) {
            key.setContent(keyValue.getContent());
            key.setSuggestedContent(keyValue.getSuggestedContent());
            key.setIxnevioType(keyValue.getIxnevioType());
            key.setUuid(keyValue.getUuid());
        }
    }
}
