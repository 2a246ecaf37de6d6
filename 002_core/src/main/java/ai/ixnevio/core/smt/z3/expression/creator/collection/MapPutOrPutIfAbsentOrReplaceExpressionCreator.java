/*
 * Models Map.put, putIfAbsent and replace, storing in the result the previous value, or a NULL
 * type when the key was absent. A concrete suggested list of pairs is searched and edited
 * directly. A symbolic map searches only its tracked entries, then either appends a newly
 * registered pair index to the sequence or swaps the old index for a new one in place.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

import java.util.List;
import java.util.Map;

public class MapPutOrPutIfAbsentOrReplaceExpressionCreator implements ExpressionCreator {
    private final Value mapValue;
    private final Value keyValue;
    private final Value newValue;
    private final Value resultValue;
    private final MAP_PUT_TYPE putType;

    public enum MAP_PUT_TYPE{
        PUT, PUT_IF_ABSENT, REPLACE
    }

    public MapPutOrPutIfAbsentOrReplaceExpressionCreator(Value mapValue, Value keyValue, Value newValue, Value resultValue, MAP_PUT_TYPE putType) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.newValue = newValue;
        this.resultValue = resultValue;
        this.putType = putType;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean toBeReturned;
        if ((toBeReturned = ExpressionCreatorUtil.checkCollectionValue(mapValue, solver)) != null) return toBeReturned;
        // The new pair's content holds the key and the new value, and both paths below use it.
        Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(keyValue, newValue)).build();
        mapValue.setObjectReturnedUsingReflection(null);
        if (mapValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) mapValue.getSuggestedContent();
            List<Value> valueList = collectionContent.getValues();
            // Keys are matched with Value equality, and only the first match is used.
            Value pairValueInMap = valueList.stream().filter(v -> ((PairContent)v.getContent()).getKey().equals(keyValue))
                    .findFirst().orElse(null);
            if (pairValueInMap == null) {
                resultValue.setIxnevioType(ai.ixnevio.core.extractor.input.value.IxnevioType.NULL);
                // REPLACE on an absent key changes nothing; the result is still marked NULL.
                if (putType == MAP_PUT_TYPE.PUT ||
                        putType == MAP_PUT_TYPE.PUT_IF_ABSENT) valueList.add(pairValue);
            }
            else {
                if (putType == MAP_PUT_TYPE.PUT ||
                        putType == MAP_PUT_TYPE.REPLACE) {
                    // Removing then appending moves the updated pair to the end of the list.
                    valueList.remove(pairValueInMap);
                    valueList.add(pairValue);
                }
                // The old value is returned for all three types, including putIfAbsent, which
                // leaves the map as it was.
                Value returnedValue = ((PairContent) (pairValueInMap.getContent())).getValue();
                resultValue.copy(classLoader, returnedValue);
            }
        }
        else {
            ArraySymbol mapArray = solver.createArrayCollectionExpr(mapValue);
            Expr arrayExpr = mapArray.getSeq();
            Context context = solver.getContext();
            // Only entries tracked on the symbol are searched; a key not found among them is
            // treated as absent.
            Map.Entry<Integer, Value> keyValueEntry = mapArray.findEntryByKey(keyValue);
            if (keyValueEntry == null) {
                resultValue.setIxnevioType(ai.ixnevio.core.extractor.input.value.IxnevioType.NULL);
                if ((putType == MAP_PUT_TYPE.PUT ||
                        putType == MAP_PUT_TYPE.PUT_IF_ABSENT)) {
                    // Appending at the end mirrors the concrete path, which adds the new pair
                    // last.
                    mapArray.incrementDepth();

                    IntNum index = context.mkInt(solver.registerPairIndex(pairValue, mapArray));
                    Expr newArray = context.mkConcat(arrayExpr, context.mkUnit(index));
                    mapArray.setSeq(newArray);
                }
            }
            else {
                Integer keyIndex = keyValueEntry.getKey();
                PairContent pairContent = (PairContent) keyValueEntry.getValue().getContent();
                Value returnedValue = pairContent.getValue();
                resultValue.copyWithCopySuggestedListener(classLoader, returnedValue);
                if (putType == MAP_PUT_TYPE.PUT ||
                        putType == MAP_PUT_TYPE.REPLACE) {
                    IntNum oldIndex = context.mkInt(keyIndex);
                    // The old entry is dropped from tracking before the new pair is registered, so
                    // lookups by this key find only the new pair.
                    mapArray.removeEntry(keyIndex);
                    IntNum newIndex = context.mkInt(solver.registerPairIndex(pairValue, mapArray));
                    // Unlike the concrete path, the replaced pair keeps its position: for a
                    // sequence [4,7] with old index 4 and new index 9, the result is [9,7].
                    Expr newArray = context.mkReplace(arrayExpr, context.mkUnit(oldIndex), context.mkUnit(newIndex));
                    mapArray.setSeq(newArray);
                }
            }
        }
        return true;
    }
}
