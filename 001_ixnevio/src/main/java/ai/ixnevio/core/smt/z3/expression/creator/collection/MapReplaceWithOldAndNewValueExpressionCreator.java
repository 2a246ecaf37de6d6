/*
 * Models Map.replace(key, oldValue, newValue), which returns true and stores a new pair only when
 * the key is present and its value equals oldValue. In a concrete map with suggested content, the
 * matching pair is overwritten at its own position in the list. In a symbolic map, the old pair's
 * id is dropped, the new pair is registered under a fresh id, and the old id's unit is replaced by
 * the new one in the Z3 sequence, so the length never changes. A missing key or a different value
 * gives false and leaves the map untouched.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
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

public class MapReplaceWithOldAndNewValueExpressionCreator implements ExpressionCreator {


    private final Value mapValue;
    private final Value keyValue;
    private final Value oldValue;
    private final Value newValue;
    private final Value resultValue;

    public MapReplaceWithOldAndNewValueExpressionCreator(Value mapValue, Value keyValue, Value oldValue, Value newValue, Value resultValue) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        
        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null) {
            return b;
        }

        // The replacement pair (keyValue, newValue) is built before either branch and is stored
        // only when the replacement happens.
        Value pairValue = Value.builder()
                .ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(keyValue, newValue))
                .build();

        mapValue.changeObjectReturnedUsingReflection(null);

        if(mapValue.getSuggestedContent() != null){
            CollectionContent cc = (CollectionContent) mapValue.getSuggestedContent();

            List<Value> mapPairs =  cc.getValues();

            // Finds the first pair whose key equals keyValue by Value.equals.
            Value v = mapPairs.stream()
                    .filter(
                            entry -> ((PairContent)entry.getContent()).getKey().equals(keyValue)
                    )
                    .findFirst()
                    .orElse(null);
            if(v == null){
                resultValue.setContent(RegularContent.create(false));
            }
            else{
                PairContent pc = (PairContent)v.getContent();
                // When the stored value does not match oldValue, the result is false and nothing
                // is edited.
                if(!pc.getValue().equals(oldValue)){
                    resultValue.setContent(RegularContent.create(false));
                }
                else{
                    // The entry is overwritten at its own index, so the list order is kept.
                    mapPairs.set(mapPairs.indexOf(v), pairValue);
                    resultValue.setContent(RegularContent.create(true));
                }
            }
        }
        else{

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            Context context = z3ContextManager.getContext();


            // The entry's Integer is the pair's id in the sequence, and its value holds the stored
            // pair whose value is checked below.
            Map.Entry<Integer, Value> entry = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyValue);

            //KEY NOT FOUND
            if(entry == null){
                resultValue.setContent(RegularContent.create(false));
            }
            else{
                Integer idPair = entry.getKey();
                PairContent pc = (PairContent) entry.getValue().getContent();
                Value oldV = pc.getValue();
                if(!oldV.equals(oldValue)){
                    resultValue.setContent(RegularContent.create(false));
                }
                else{
                    resultValue.setContent(RegularContent.create(true));

                    // The unit of the old id is replaced by the unit of the new id; Z3's replace
                    // swaps only the first occurrence, so [2, 5, 6] with old id 5 and new id 11
                    // becomes [2, 11, 6].
                    IntNum intNumPair = context.mkInt(idPair);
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
