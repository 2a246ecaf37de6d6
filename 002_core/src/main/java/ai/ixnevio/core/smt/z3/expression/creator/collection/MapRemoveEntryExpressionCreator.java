/*
 * Removes a key from a map only when its current value equals an expected value, and stores true
 * or false in resultValue. With suggested content, the first pair whose key matches is checked
 * and, on a value match, removed from the list. In the symbolic case only entries already stored
 * in the solver's array collection are considered. On a match, the entry is removed, the depth
 * drops by one and the entry's index is replaced in the sequence by a named sequence constant. A
 * missing key or a different value gives false. No later checks are involved.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.IntNum;

import java.util.Map;

public class MapRemoveEntryExpressionCreator implements ExpressionCreator {
    private final Value mapValue;
    private final Value keyValue;
    private final Value expectedValue;
    private final Value resultValue;

    public MapRemoveEntryExpressionCreator(Value mapValue, Value keyValue, Value expectedValue, Value resultValue) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.expectedValue = expectedValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {

        Boolean checkResult;
        if ((checkResult = ExpressionCreatorUtil.checkCollectionValue(mapValue, solver)) != null) {
            return checkResult;
        }

        // The map is about to change, so any object obtained through reflection for it is dropped.
        this.mapValue.setObjectReturnedUsingReflection(null);

        if (mapValue.getSuggestedContent() != null) {
            var collectionContent = (CollectionContent) this.mapValue.getSuggestedContent();
            var pair = collectionContent.getValues().stream()
                    .filter(value -> keyValue.equals(((PairContent) value.getContent()).getKey()))
                    .findFirst().orElse(null);
            if (pair == null) {
                resultValue.setContent(RegularContent.create(false));
            } else {
                var mapContent = (PairContent) pair.getContent();
                var currentValue = mapContent.getValue();
                if (currentValue.equals(this.expectedValue)) {
                    // For example, [(a,1), (b,2)] with key b and expected 2 becomes [(a,1)] with
                    // result true; with expected 3, it stays unchanged and the result is false.
                    collectionContent.getValues().remove(pair);
                    resultValue.setContent(RegularContent.create(true));
                } else {
                    resultValue.setContent(RegularContent.create(false));
                }
            }
        } else {

            var arrayCollection = solver.createArrayCollectionExpr(this.mapValue);
            var mapSequence = arrayCollection.getSeq();
            var context = solver.getContext();

            Map.Entry<Integer, Value> mapEntry = arrayCollection.findEntryByKey(this.keyValue);
            Integer index;

            if (mapEntry == null) {
                // A key with no stored entry gives false, and no solver constraint is added.
                resultValue.setContent(RegularContent.create(false));
            } else {
                index = mapEntry.getKey();
                var currentValue = ((PairContent) mapEntry.getValue().getContent()).getValue();
                if  (currentValue.equals(this.expectedValue)) {
                    arrayCollection.removeEntry(index);
                    // The entry table and the depth shrink together, keeping the count in line
                    // with the sequence.
                    arrayCollection.decrementDepth();

                    var indexExpr = (IntNum)context.mkInt(index);
                    var indexAsSequence = context.mkUnit(indexExpr);

                    // This is a named sequence constant, not a literal empty sequence. Z3 treats
                    // constants with the same name and sort as one, so every removal on this map
                    // uses the same constant.
                    var emptySequence = context.mkConst(this.mapValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
                    // seq.replace replaces only the first occurrence of the unit index sequence.
                    mapSequence = solver.getContext().mkReplace(mapSequence, indexAsSequence, emptySequence);
                    arrayCollection.setSeq(mapSequence);
                    resultValue.setContent(RegularContent.create(true));
                } else {
                    resultValue.setContent(RegularContent.create(false));
                }
            }
        }
        return true;
    }
}
