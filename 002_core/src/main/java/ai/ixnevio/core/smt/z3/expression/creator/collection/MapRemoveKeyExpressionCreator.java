/*
 * Removes a key from a map and puts the removed value, or a NULL marker, into resultValue. With
 * suggested content, the first pair whose key matches is removed from the list and its value is
 * copied into the result. In the symbolic case the depth always drops by one. A stored entry for
 * the key is linked to the result and removed from the entry table. An unknown key gets a newly
 * registered (key, result) pair instead. In both cases the index is then replaced in the map
 * sequence by a named sequence constant.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.IntNum;

import java.util.Map;
import java.util.Objects;

public class MapRemoveKeyExpressionCreator implements ExpressionCreator {
    private final Value mapValue;
    private final Value keyValue;
    private final Value resultValue;

    public MapRemoveKeyExpressionCreator(Value mapValue, Value keyValue, Value resultValue) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.resultValue = resultValue;
    }


    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {

        Boolean checkResult;
        if ((checkResult = ExpressionCreatorUtil.checkCollectionValue(mapValue, solver)) != null) {
            return checkResult;
        }

        this.mapValue.setObjectReturnedUsingReflection(null);

        if (mapValue.getSuggestedContent() != null) {
            var collectionContent = (CollectionContent) this.mapValue.getSuggestedContent();
            var pair = collectionContent.getValues().stream()
                    .filter(value -> keyValue.equals(((PairContent) value.getContent()).getKey()))
                    .findFirst().orElse(null);
            if (pair == null) {
                // When the key is absent, only the result's type is set to NULL; its content is
                // left as it was.
                resultValue.setIxnevioType(IxnevioType.NULL);
            } else {
                collectionContent.getValues().remove(pair);
                var value = ((PairContent) pair.getContent()).getValue();
                resultValue.copy(classLoader, value);
            }
        } else {

            var arrayCollection = solver.createArrayCollectionExpr(this.mapValue);
            var mapSequence = arrayCollection.getSeq();
            var context = solver.getContext();
            // The depth drops before the lookup, whether or not the key turns out to be stored.
            arrayCollection.decrementDepth();

            Map.Entry<Integer, Value> mapEntry = arrayCollection.findEntryByKey(this.keyValue);
            Integer index;

            if (mapEntry == null) {
                Value pair = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(this.keyValue, this.resultValue)).build();
                // For an untracked key, registering a (key, result) pair gives an index, so the
                // removal can still be expressed in the sequence.
                index = solver.registerPairIndex(pair, arrayCollection);
            } else {
                index = mapEntry.getKey();
                var value = ((PairContent) mapEntry.getValue().getContent()).getValue();
                // The copy direction depends on the id: a stored value with no id takes its data
                // from the result, and otherwise the result takes its data from the stored value.
                if (Objects.isNull(value.getUuid())) {
                    value.copyWithCopySuggestedListener(classLoader, this.resultValue);
                } else {
                    this.resultValue.copyWithCopySuggestedListener(classLoader, value);
                }
                arrayCollection.removeEntry(index);
            }

            // replace the pair index in the sequence with an empty sequence
            var indexExpr = (IntNum)context.mkInt(index);
            var indexAsSequence = context.mkUnit(indexExpr);

            // The constant name matches the one used for removing an entry by key and value, so
            // both removals on the same map share one Z3 constant.
            var emptySequence = context.mkConst(this.mapValue.getUuid() + "Empty", context.mkSeqSort(context.getIntSort()));
            mapSequence = solver.getContext().mkReplace(mapSequence, indexAsSequence, emptySequence);
            arrayCollection.setSeq(mapSequence);

        }
        return true;
    }
}
