/*
 * Copies the elements of an array value, ordered by their keys, into a target value as collection
 * content. If the array already has suggested content, the copy happens in create. Otherwise
 * create builds the solver's array collection symbol, remembers its current sequence and asks for
 * a second check. In that check the model evaluates the remembered sequence, and then the array is
 * copied. The third check adds nothing.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arrays;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class ArrayValuesExpressionCreator implements MoreCheckExpressionCreator {

    private final Value arrayValue;
    private final Value targetValue;
    /**
     * This is set only on the create path where the array has no suggested content.
     */
    private boolean needsSecondCheck;

    /**
     * This is the symbol's sequence as it stood during create; later creators may give the symbol
     * a different sequence.
     */
    private Expr<SeqSort<IntSort>> sequenceExpr;

    public ArrayValuesExpressionCreator(Value arrayValue, Value targetValue) {
        this.arrayValue = arrayValue;
        this.targetValue = targetValue;
    }


    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
    	if (arrayValue==null) {
    		return false;
    	}
        if (Objects.nonNull(arrayValue.getSuggestedContent())) {
            toSortedCollection();
        } else {
            needsSecondCheck = true;
            var collection = solver.createArrayCollectionExpr(this.arrayValue);
            sequenceExpr = collection.getSeq();
        }
        return true;
    }

    private void toSortedCollection() {
        var arrayContent = (ArrayContent) arrayValue.getSuggestedContent();
        // The TreeMap reorders elements by the natural order of their keys; for example, keys 2, 0
        // and 1 mapped to b, a and c give the list a, c, b. The array's suggested content is
        // expected to be an ArrayContent.
        List<Value> collect = new TreeMap<>(arrayContent.getValues()).values().stream().toList();
        targetValue.setSuggestedContent(new CollectionContent(collect));
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsSecondCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {

        // evaluate the sequence captured in create, then restore the current one
        var intCollection = solver.createArrayCollectionExpr(this.arrayValue);
        var runtimeSequence = intCollection.getSeq();
        // The symbol's sequence is swapped to the remembered one only while the model is
        // evaluated, then put back so later use sees the current sequence.
        intCollection.setSeq(sequenceExpr);
        solver.evaluateCollection(model, new ArrayList<>(), intCollection);
        intCollection.setSeq(runtimeSequence);
        // The array's suggested content is read again here, after the model evaluation.
        toSortedCollection();
    }

    /**
     * No constraints are added at the third check.
     */
    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solverContext, Model model) {

    }
}
