/*
 * Merges the entries of a source map into a target map. When both sides have collection suggested
 * content, the merge is done on the content lists: pairs whose keys already exist get the new
 * value in place, and the others are appended. Otherwise both sides become solver array symbols
 * that share ids, and the target's index sequence is rewritten. If the source has depth, the
 * differing indexes are removed from the target and added to it. If the source depth is zero, the
 * whole source sequence is appended. The util check may end create early with its own result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapPutAllExpressionCreator implements ExpressionCreator {

    private final Value targetValue;
    private final Value sourceValue;

    public MapPutAllExpressionCreator(Value targetValue, Value sourceValue) {
        this.targetValue = targetValue;
        this.sourceValue = sourceValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {

        Boolean checkResult;
        if ((checkResult = ExpressionCreatorUtil.checkEitherCollectionValue(targetValue, sourceValue, solver)) != null) {
            return checkResult;
        }

        // The target's contents change here, so any object obtained through reflection for it is
        // dropped.
        this.targetValue.setObjectReturnedUsingReflection(null);

        if (this.targetValue.getSuggestedContent() != null && this.sourceValue.getSuggestedContent() != null) {
            var targetContent = (CollectionContent) this.targetValue.getSuggestedContent();
            var sourceContent = (CollectionContent) this.sourceValue.getSuggestedContent();
            List<Value> values = sourceContent.getValues();

            // An empty source leaves the target content unchanged.
            if (!values.isEmpty()) {
                // The index relies on Value equals and hashCode; if a key repeats in the target,
                // the later pair is the one indexed.
                Map<Value, Value> targetPairsMap = new HashMap<>();

                for (Value valueTarget : targetContent.getValues()) {
                    Value key = ((PairContent) valueTarget.getContent()).getKey();
                    targetPairsMap.put(key, valueTarget);
                }

                List<Value> sourceValuesToAdd = new ArrayList<>();

                // existing keys get the new value, other pairs are appended
                for (Value valueToAdd : values) {
                    Value valuePairToAdd = valueToAdd;
                    var pairContent = (PairContent) valuePairToAdd.getContent();
                    Value key = pairContent.getKey();

                    // For example, target {a=1, b=2} and source {b=3, c=4} give target {a=1, b=3,
                    // c=4}: b's pair is updated in place and c's pair is appended.
                    if (targetPairsMap.containsKey(key)) {
                        var targetValue = targetPairsMap.get(key);
                        var targetMapContent = (PairContent) targetValue.getContent();
                        targetMapContent.setValue(pairContent.getValue());
                    } else {
                        sourceValuesToAdd.add(valueToAdd);
                    }
                }
                // New pairs are appended after the existing ones, keeping the source order.
                targetContent.getValues().addAll(sourceValuesToAdd);
            }
        } else {
            var context = solver.getContext();

            ArraySymbol targetSymbol;
            if (this.targetValue.getSuggestedContent() != null) {
                // A concrete target is turned into a symbol, and its suggested content is cleared
                // so the symbol alone represents it from here on.
                targetSymbol = solver.createCollectionFromValue(this.targetValue);
                targetValue.setSuggestedContent(null);
            } else {
                targetSymbol = solver.createArrayCollectionExpr(this.targetValue);
            }
            var targetExpr = targetSymbol.getSeq();

            ArraySymbol sourceSymbol;
            // Unlike the target, the source keeps its suggested content after conversion.
            if (this.sourceValue.getSuggestedContent() != null) {
                sourceSymbol = solver.createCollectionFromValue(this.sourceValue);

            } else {
                sourceSymbol = solver.createArrayCollectionExpr(this.sourceValue);
            }
            var sourceExpr = sourceSymbol.getSeq();

            // The two symbols share ids before their indexes are compared.
            targetSymbol.shareIds(sourceSymbol);

            if (sourceSymbol.getDepth() != 0) {
                // diffIndices returns two index lists: the first holds the indexes to remove from
                // the target, and the second holds the indexes to add.
                var indexSets = targetSymbol.diffIndices(sourceSymbol);
                var itemsToRemove = indexSets.get(0);
                var itemsToAdd = indexSets.get(1);

                if (!itemsToRemove.isEmpty()) {
                    var indexToRemoveExpr = solver.createIntSequence(itemsToRemove, targetValue.getUuid() + "-" + sourceValue.getUuid() + "-Remove");
                    // seq.replace removes only the first occurrence of the whole removal index
                    // sequence from the target.
                    targetExpr = context.mkReplace(targetExpr, indexToRemoveExpr, context.mkEmptySeq(context.mkSeqSort(context.getIntSort())));
                    // The depth drops by one per removed index, and each removed index leaves the
                    // entry table.
                    targetSymbol.subtractDepth(itemsToRemove.size());
                    for (var index : itemsToRemove) {
                        targetSymbol.removeEntry(index);
                    }
                    targetSymbol.setSeq(targetExpr);
                }

                if (!itemsToAdd.isEmpty()) {
                    var indexToAddExpr = solver.createIntSequence(itemsToAdd, targetValue.getUuid() + "-" + sourceValue.getUuid() + "-Add");
                    // The added indexes go at the end of the target sequence, and their entries
                    // are copied from the source symbol.
                    targetExpr = context.mkConcat(targetExpr, indexToAddExpr);
                    targetSymbol.addDepth(itemsToAdd.size());
                    for (var index : itemsToAdd) {
                        targetSymbol.putEntry(index, sourceSymbol.getEntries().get(index));
                    }
                    targetSymbol.setSeq(targetExpr);
                }
            } else {
                // With a source depth of zero, the source sequence is appended as a whole and the
                // target's depth and entries stay as they are.
                targetSymbol.setSeq(context.mkConcat(targetExpr, sourceExpr));
            }
        }
        return true;
    }
}
