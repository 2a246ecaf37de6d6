/*
 * Encodes String.join over an array or collection for the Z3 solver, reusing the concatenation
 * support it inherits. When the collection's elements are known, the result is built as a chain of
 * concatenations with the separator between elements, and an empty collection pins the result to
 * the empty string. When the elements are unknown, create only registers solver symbols for the
 * collection and the result and sets the inherited moreCheckNeeded flag.
 * addConstraintsForSecondCheck then reads the elements from a model, ties the collection to them
 * and builds the result in the same way.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringJoinCreator extends StringConcatExpressionCreator {

    private static final Logger logger2 = LoggerFactory.getLogger(StringJoinCreator.class);

    private final Value separator;
    private final Value collection;

    public StringJoinCreator(Value separator, Value collection, Value result) {
        super(null, result);
        this.separator = separator;
        this.collection = collection;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        // Only a present value of COLLECTION or ARRAY type can be joined; anything else, including
        // a null type, makes create return false.
        if (collection == null) {
            return false;
        }
        if (collection.getIxnevioType() == null
                || (collection.getIxnevioType() != IxnevioType.COLLECTION && collection.getIxnevioType() != IxnevioType.ARRAY)) {
            return false;
        }

        // No suggested content means the elements are unknown, so the collection and result
        // symbols are created now for the first solver run, and the join is finished in the second
        // check.
        if (collection.getSuggestedContent() == null) {
            z3Solver.createArrayCollectionExpr(collection);
            z3Solver.getStringExprWithoutLength(result);
            moreCheckNeeded = true;
            return true;
        } else if (collection.getSuggestedContent() instanceof ArrayContent) {
            // Array content maps indices to elements, and its values are taken in the map's
            // iteration order.
            values = ((ArrayContent) collection.getSuggestedContent()).getValues().values();
        } else if (collection.getSuggestedContent() instanceof CollectionContent) {
            values = ((CollectionContent) collection.getSuggestedContent()).getValues();
        } else {
            return false;
        }

        // Joining no elements gives the empty string, so the result is asserted equal to an empty
        // string constant.
        if (values.isEmpty()) {
            z3Solver.addAssertion(z3Solver.getContext().mkEq(z3Solver.getStringExprWithoutLength(result),
                    z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(result, ""))));
            return true;
        }

        concatValues(z3Solver, values);

        return true;
    }

    /**
     * Precondition: values is non-empty, because the first element is taken without a check. Each
     * step appends the separator and then the next element, so [a, b, c] with "," yields (((a ++
     * ",") ++ b) ++ ",") ++ c, that is "a,b,c". A single element yields just that element.
     */
    private void concatValues(Z3Solver z3Solver, Collection<Value> values) {
        Context ctx = z3Solver.getContext();

        Iterator<Value> valueIter = values.iterator();
        Expr concatExpr = toExpression(z3Solver, valueIter.next());
        Expr separatorExpr = toExpression(z3Solver, separator);

        while (valueIter.hasNext()) {
            Expr nextExpr = toExpression(z3Solver, valueIter.next());

            Expr expr = ctx.mkConcat(concatExpr, separatorExpr);
            concatExpr = ctx.mkConcat(expr, nextExpr);
        }

        z3Solver.assignExpression(concatExpr, result);
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        Context ctx = z3Solver.getContext();

        // The collection's symbol is evaluated under the model, and the elements found there end
        // up as the suggested content of value3.
        ArraySymbol collectionArrSymbol = z3Solver.createArrayCollectionExpr(collection);
        Expr collectionExpr = collectionArrSymbol.getSeq();

        z3Solver.evaluateCollection(model, new ArrayList<>(), collectionArrSymbol);

        Value value3 = collectionArrSymbol.getValue3();

        List<Value> values;
        if (value3.getSuggestedContent() instanceof CollectionContent) {
            values = ((CollectionContent) value3.getSuggestedContent()).getValues();
        } else {
            ArrayContent content = (ArrayContent) value3.getSuggestedContent();
            values = new ArrayList<>(content.getValues().values());
        }

        // A copy with its own uuid carries the model's elements, so a second collection symbol can
        // be built from them without changing the original value.
        Value copy = Value.builder().ixnevioType(collection.getIxnevioType())
                .valueType(collection.getValueType())
                .genericValueType(collection.getGenericValueType()).uuid(collection.getUuid() + "Copy")
                .build();
        if (value3.getSuggestedContent() instanceof CollectionContent) {
            copy.setSuggestedContent((CollectionContent) value3.getSuggestedContent());
        } else if (value3.getSuggestedContent() instanceof ArrayContent) {
            copy.setSuggestedContent((ArrayContent) value3.getSuggestedContent());
        }

        ArraySymbol arrSymbol = z3Solver.createCollectionFromValue(copy);
        Expr arrayExpr = arrSymbol.getSeq();

        // The original collection is forced equal to the copy and its length to the element count,
        // which fixes its elements to the ones in the model; the symbol then shares the copy's
        // element expressions and ids.
        z3Solver.addAssertion(ctx.mkEq(ctx.mkLength(arrayExpr), ctx.mkInt(values.size())));
        z3Solver.addAssertion(ctx.mkEq(collectionExpr, arrayExpr));

        collectionArrSymbol.getExpressionValues().putAll(arrSymbol.getExpressionValues());
        collectionArrSymbol.shareIds(arrSymbol);

        if (values.isEmpty()) {
            z3Solver.addAssertion(ctx.mkEq(z3Solver.getStringExprWithoutLength(result),
                    z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(result, ""))));
        } else if (values.size() == 1) {
            // A single element needs no separator, so the result is copied from that element.
            result.copyWithCopySuggestedListener(classLoader, values.get(0));
        } else {
            concatValues(z3Solver, values);
        }
    }

}
