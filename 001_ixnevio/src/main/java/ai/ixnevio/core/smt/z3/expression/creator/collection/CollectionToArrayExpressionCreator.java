/*
 * Models Collection.toArray, turning a collection into an array value keyed by index. With
 * concrete collection content the array is filled at once. Otherwise the sequence's current last
 * expression is saved and a second check is requested. In that check a solver model is evaluated
 * against the saved expression to get concrete elements, and the array is then built from them.
 * Element types come from the parameter value when one is given, and the result is always marked
 * as an array.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CollectionToArrayExpressionCreator implements MoreCheckExpressionCreator {

    private final Value localVariableValue;

    private final Value parameterValue;

    private final Value valueExpectedToBeReturned;

    /**
     * Set only in the symbolic branch of create, and reported through isNecessaryMoreCheck.
     */
    private boolean isNecessaryMoreCheck = false;

    /**
     * Captured at create time, so the array reflects the collection as it was when toArray ran,
     * even if the sequence changes later.
     */
    private Expr<SeqSort<IntSort>> lastExpression;

    public CollectionToArrayExpressionCreator(Value localVariableValue, Value parameterValue,
            Value valueExpectedToBeReturned) {
        this.localVariableValue = localVariableValue;
        this.parameterValue = parameterValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b = ExpressionCreatorUtil.checkCollectionValueForExpression(localVariableValue, z3ContextManager);
        // Unlike a plain early return, only a false verdict stops here; a null or true verdict
        // carries on.
        if (b != null && !b)
            return false;
        
        final Content suggestedContent = localVariableValue.getSuggestedContent();

        Map<Integer, Value> map = new HashMap<>();
        if (suggestedContent instanceof CollectionContent) {
            CollectionContent collectionContent = (CollectionContent) suggestedContent;
            int count = 0;
            for (Value v: collectionContent.getValues()) {
                // Indexes follow iteration order from 0. For example, values [x, y] become {0: x,
                // 1: y}.
                map.put(count++, v);
            }
            valueExpectedToBeReturned.setSuggestedContent(new ArrayContent(map));
        } else {
            // The array content is filled from the model in the second check
            lastExpression = z3ContextManager.createSequenceValueExpressions(localVariableValue).getLastExpression();
            isNecessaryMoreCheck = true;
        }

        // parameterValue may be null; the returned value's types are then left as they were.
        if (parameterValue != null) {
            valueExpectedToBeReturned.setValueType(parameterValue.getValueType());
            valueExpectedToBeReturned.setGenericValueType(parameterValue.getGenericValueType());
        }
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.ARRAY);

        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        SequenceValueExpressions arraySequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(localVariableValue);
        // The current last expression is put aside so that evaluation runs on the snapshot from
        // create, and it is restored afterwards so later work on the collection is unaffected.
        Expr<SeqSort<IntSort>> backupLastExpression = arraySequenceValueExpressions.getLastExpression();
        arraySequenceValueExpressions.setLastExpression(lastExpression);
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), arraySequenceValueExpressions);
        arraySequenceValueExpressions.setLastExpression(backupLastExpression);

        // Read after evaluation. If it is not collection content, the array is built from an empty
        // map.
        final Content suggestedContent = localVariableValue.getSuggestedContent();

        Map<Integer, Value> map = new HashMap<>();
        if (suggestedContent instanceof CollectionContent) {
            CollectionContent collectionContent = (CollectionContent) suggestedContent;
            int count = 0;
            for (Value v: collectionContent.getValues()) {
                map.put(count++, v);
            }
        }
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.ARRAY);
        valueExpectedToBeReturned.setSuggestedContent(new ArrayContent(map));
    }

    /**
     * No third pass is needed, so this method does nothing.
     */
    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {

    }
}
