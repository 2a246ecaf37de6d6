/*
 * Models Map.put, putIfAbsent and replace(key, value) on a map value that takes one of two forms.
 * When the map has suggested content, its list of pair values is edited directly. Otherwise the
 * map is a Z3 integer sequence whose elements are ids of pair values kept in the sequence's id
 * map, and each edit is stored as a new last expression. In both forms the result is NULL when the
 * key is absent and the previous value when it is present. The enum decides whether the list
 * grows, an entry is swapped or nothing changes.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;
import java.util.Map;

public class MapPutOrPutIfAbsentOrReplaceExpressionCreator implements ExpressionCreator {

    /**
     * Selects the mutation: PUT adds a missing key or swaps an existing one, PUT_IF_ABSENT only
     * adds a missing key, and REPLACE only swaps an existing key.
     */
    public enum MAP_PUT_TYPE {
        PUT,
        PUT_IF_ABSENT,
        REPLACE
    }

    private final Value mapValue;
    private final Value keyAdded;
    private final Value valueAdded;
    private final Value resultValue;
    private final MAP_PUT_TYPE type;


    public MapPutOrPutIfAbsentOrReplaceExpressionCreator(Value mapValue, Value keyAdded, Value valueAdded, Value resultValue, MAP_PUT_TYPE type) {
        this.mapValue = mapValue;
        this.keyAdded = keyAdded;
        this.valueAdded = valueAdded;
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the collection check ends the call with that answer and leaves
        // the map unchanged.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null) {
            return b;
        }

        mapValue.changeObjectReturnedUsingReflection(null);

        String genericType = mapValue.getGenericValueType();
        // When the map has no generic type, one is built from the key and value types, each
        // falling back to java.lang.Object; a String key with an untyped value gives
        // "java.lang.String,java.lang.Object".
        if (genericType == null){
            genericType = (keyAdded.getValueType() == null ? "java.lang.Object" : keyAdded.getValueType()) + "," + (valueAdded.getValueType() == null ? "java.lang.Object" : valueAdded.getValueType());
        }
        if (valueAdded.getIxnevioType() == IxnevioType.NULL && valueAdded.getValueType() == null){
            valueAdded.setValueType("java.lang.Object");
        }
        Value pairValue = Value.builder()
                .ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(keyAdded, valueAdded))
                .valueType("java.util.Map$Entry")
                .genericValueType(genericType)
                .build();

        if (mapValue.getSuggestedContent() != null) {
            CollectionContent cc = (CollectionContent) mapValue.getSuggestedContent();
            List<Value> mapPairs = cc.getValues();
            // Keys are matched with Value.equals, and the first matching pair is the one used.
            Value v = mapPairs.stream()
                    .filter(
                            (entry) -> ((PairContent) entry.getContent()).getKey().equals(keyAdded)
                    )
                    .findFirst()
                    .orElse(null);
            if (v == null) {
                resultValue.setIxnevioType(IxnevioType.NULL);
                if (type == MAP_PUT_TYPE.PUT || type == MAP_PUT_TYPE.PUT_IF_ABSENT) {
                    mapPairs.add(pairValue);
                }
            } else {
                // When the key is present, putIfAbsent leaves the list alone. The pair is swapped
                // in place, so [a, b, c] after put(b) keeps the order [a, b, c].
                if (type == MAP_PUT_TYPE.PUT || type == MAP_PUT_TYPE.REPLACE) {
                    mapPairs.set(mapPairs.indexOf(v), pairValue);
                }
                // v still holds the old pair after it is swapped out, so this reads the previous value.
                Value value = ((PairContent) v.getContent()).getValue();
                resultValue.copy(value);
            }

        }
        else {

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);

            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();


            // Looks up the registered pair whose key equals keyAdded; the Integer of the entry is
            // that pair's id in the sequence.
            Map.Entry<Integer, Value> entry = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyAdded);

            //KEY NOT FOUND
            if (entry == null) {
                resultValue.setIxnevioType(IxnevioType.NULL);
                if (type == MAP_PUT_TYPE.PUT || type == MAP_PUT_TYPE.PUT_IF_ABSENT) {
                    // An absent key raises the tracked length by one and appends the unit of the
                    // new pair's id, so [3, 7] with new id 9 becomes [3, 7, 9].
                    sequenceValueExpressions.incrementLength();
                    Integer idPair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                    IntNum intNumPair = context.mkInt(idPair);
                    SeqExpr<IntSort> newListExpr1 = context.mkConcat(listExpr1, context.mkUnit(intNumPair));
                    sequenceValueExpressions.setLastExpression(newListExpr1);
                }
            }
            //KEY FOUND
            else {
                Integer idPair = entry.getKey();
                PairContent pc = (PairContent) entry.getValue().getContent();
                Value oldV = pc.getValue();
                // The old value is copied into the result whenever the key is found, PUT_IF_ABSENT
                // included, and in that case the sequence is left as it is.
                resultValue.copyWithCopySuggestedListener(oldV);

                if (type == MAP_PUT_TYPE.PUT || type == MAP_PUT_TYPE.REPLACE) {
                    IntNum intNumPair = context.mkInt(idPair);
                    // The old id leaves the id map and the new pair gets a fresh id; Z3's replace
                    // swaps only the first occurrence, so [3, 7] with old id 7 and new id 9
                    // becomes [3, 9] and the length stays the same.
                    sequenceValueExpressions.removeId(idPair);
                    Integer idPair2 = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                    IntNum intNumPair2 = context.mkInt(idPair2);
                    SeqExpr<IntSort> newListExpr1 = context.mkReplace(listExpr1, context.mkUnit(intNumPair), context.mkUnit(intNumPair2));
                    sequenceValueExpressions.setLastExpression(newListExpr1);
                }
            }
        }
        return true;
    }
}
