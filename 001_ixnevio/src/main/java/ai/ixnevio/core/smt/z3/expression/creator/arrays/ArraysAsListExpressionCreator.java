/*
 * Links an array to the list that Arrays.asList makes from it. If the array already has suggested
 * content, create builds the list content at once. If not, create saves the current sequence
 * expressions of both values and raises a flag for more checks. The second check evaluates the
 * saved array sequence in a solver model and derives the list from it. The third check does the
 * reverse, from the list to the array. Both checks depend on the snapshots taken in create, so
 * create must run first.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arrays;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ArraysAsListExpressionCreator implements MoreCheckExpressionCreator {

    private final Value arrayValue;
    private final Value resultValue;
    /**
     * Set only when create takes the symbolic branch; the caller reads it to decide whether the
     * later checks run.
     */
    private boolean isNecessaryMoreCheck;
    /**
     * Sequence expressions captured in create, so later checks evaluate the array and list as they
     * were at the asList call.
     */
    private Expr<SeqSort<IntSort>> lastExpressionForArray;
    private Expr<SeqSort<IntSort>> lastExpressionForList;

    public ArraysAsListExpressionCreator(Value arrayValue, Value resultValue) {
        this.arrayValue = arrayValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (arrayValue == null) {
            return false;
        }
        // Passes the element's generic type on to the result as the array type followed by
        // "<generic>".
        if (arrayValue.getGenericValueType() != null) {
            String fullArrayType = TypeUtil.arrayType(arrayValue.getValueType()) +
                    "<" + arrayValue.getGenericValueType() + ">";
            resultValue.setGenericValueType(fullArrayType);
        }
        if (arrayValue.getSuggestedContent() != null) {
            // A null manager makes createListFromArray set only the list content and add no
            // constraints.
            createListFromArray(null, arrayValue);
        } else {
            isNecessaryMoreCheck = true;
            lastExpressionForArray = z3ContextManager.createSequenceValueExpressions(arrayValue).getLastExpression();
            lastExpressionForList = z3ContextManager.createSequenceValueExpressions(resultValue).getLastExpression();
        }
        return true;
    }

    /**
     * Only ArrayContent is converted; other content leaves resultValue unchanged.
     */
    private void createListFromArray(Z3ContextManager z3ContextManager, Value arrayValue) {
        if (arrayValue.getSuggestedContent() instanceof ArrayContent) {
            Map<Integer, Value> values = ((ArrayContent) arrayValue.getSuggestedContent()).getValues();
            // The TreeMap sorts by index, so {2: c, 0: a, 1: b} becomes the list [a, b, c].
            TreeMap<Integer, Value> orderedValues = new TreeMap<>(values);
            List<Value> listValue = orderedValues.values().stream().toList();
            resultValue.setSuggestedContent(new CollectionContent("java.util.ArrayList", new ArrayList<>(), listValue));
            if (z3ContextManager != null) {
                addConstraints(z3ContextManager, resultValue, listValue.size());
            }
        }
    }

    /**
     * The list position i becomes array key i, so [a, b] becomes {0: a, 1: b}.
     */
    private void createArrayFromList(Z3ContextManager z3ContextManager, Value listValue) {
        if (listValue.getSuggestedContent() instanceof CollectionContent) {
            List<Value> values = ((CollectionContent) listValue.getSuggestedContent()).getValues();
            TreeMap<Integer, Value> orderedValues = new TreeMap<>();
            for (int i = 0; i< values.size(); i++) {
                orderedValues.put(i, values.get(i));
            }
            this.arrayValue.setSuggestedContent(new ArrayContent(orderedValues));
            // Unlike the array-to-list path, this one always adds constraints, so the manager must
            // not be null.
            addConstraints(z3ContextManager, arrayValue, values.size());
        }
    }

    /**
     * Builds a filled copy of the value and merges its nth-element and id maps into the value's
     * own sequence expressions. It then shares the related ids and constrains both sequences to be
     * equal and to have length size.
     */
    private void addConstraints(Z3ContextManager z3ContextManager, Value valueToAddConstraints, int size) {
        Value valueFilled = valueToAddConstraints.copy();
        // The copy's uuid is the original's with "copy" appended, e.g. "u1" becomes "u1copy", so
        // the two values differ by uuid.
        valueFilled.setUuid(valueToAddConstraints.getUuid() + "copy");
        SequenceValueExpressions sequenceValueExpressionsFilled = z3ContextManager.createSequenceValueExpressionsWithFilledValue(valueFilled);
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(valueToAddConstraints);
        // The merge runs after both sequence expressions exist, so the original sees the filled
        // copy's per-element entries.
        sequenceValueExpressions.getMapNthValuesCurrent().putAll((sequenceValueExpressionsFilled.getMapNthValuesCurrent()));
        sequenceValueExpressions.getMapIdsValuesCurrent().putAll((sequenceValueExpressionsFilled.getMapIdsValuesCurrent()));
        sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressionsFilled);
        // Equating the two sequences makes the solver's sequence for the value match its concrete
        // elements.
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(
                sequenceValueExpressionsFilled.getLastExpression(),
                sequenceValueExpressions.getLastExpression()
        ));
        // Fixes the length, e.g. a three-element list gives length = 3.
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(
                z3ContextManager.getContext().mkLength(sequenceValueExpressionsFilled.getLastExpression()),
                        z3ContextManager.getContext().mkInt(size)
        ));
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        SequenceValueExpressions arraySequenceValueExpressions =
                z3ContextManager.createSequenceValueExpressions(arrayValue);
        // Swaps in the snapshot from create for the evaluation, then restores the current
        // expression, so later constraints still use the latest term.
        Expr<SeqSort<IntSort>> backupLastExpression = arraySequenceValueExpressions.getLastExpression();
        arraySequenceValueExpressions.setLastExpression(lastExpressionForArray);
        z3ContextManager.evaluateCollection(
                model,
                new ArrayList<>(),
                arraySequenceValueExpressions);
        arraySequenceValueExpressions.setLastExpression(backupLastExpression);
        // If the evaluation left an ArrayContent on the array, this builds the list content and
        // adds matching constraints.
        createListFromArray(z3ContextManager, arrayValue);
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        SequenceValueExpressions sequenceValueExpressions =
                z3ContextManager.createSequenceValueExpressions(resultValue);
        Expr<SeqSort<IntSort>> backupLastExpression = sequenceValueExpressions.getLastExpression();
        sequenceValueExpressions.setLastExpression(lastExpressionForList);
        z3ContextManager.evaluateCollection(
                model,
                new ArrayList<>(),
                sequenceValueExpressions);
        sequenceValueExpressions.setLastExpression(backupLastExpression);
        // Builds the array from the list value held by the sequence expressions, again with
        // constraints.
        createArrayFromList(z3ContextManager, sequenceValueExpressions.getListValue());
    }

}
