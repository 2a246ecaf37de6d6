/*
 * Models Collection.contains and sets result to a concrete boolean or to a Z3 boolean expression.
 * For concrete content, a filled element is compared by content value. An unfilled element instead
 * builds an OR of equalities against each element's cached expression. For a symbolic collection,
 * the element is registered as a pair and the result asserts that its id occurs in the
 * collection's sequence.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

import java.util.List;

public class CollectionContainsCreator implements ExpressionCreator {

    private final Value collection;
    private final Value element;
    private final Value result;

    public CollectionContainsCreator(Value collection, Value element, Value result) {
        this.collection = collection;
        this.element = element;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }
        Context ctx = z3Solver.getContext();
        // if the collection content contains concrete values
        if (collection.getSuggestedContent() != null) {
            List<Value> values = ((CollectionContent) collection.getSuggestedContent()).getValues();
            // An empty concrete collection contains nothing, whatever the element is.
            if (values.isEmpty()) {
                result.setContent(RegularContent.create(false));
                return true;
            }
            if (element != null) {
                // A filled element has a known content, so the answer is computed directly, with
                // no solver expression.
                if (element.isFilled()) {
                    boolean contains = containsContent(((CollectionContent) collection.getSuggestedContent()).getValues(), element);
                    result.setContent(RegularContent.create(contains));
                } else {
                    Expr elementExpr = z3Solver.getCachedExpr(element);
                    if (elementExpr == null) {
                        // an element of another type can never be contained; for the same type the failure is reported
                        if (element.getValueType().equals(values.get(0).getValueType())) {
                            z3Solver.reportFailure(ExpressionCreatorFailureReasons.COLLECTION_CONTAINS_EXPRESSION_FAILURE, element.getValueType(), values.get(0).getValueType());
                        } else {
                            result.setContent(RegularContent.create(false));
                        }

                        return true;
                    }
                    // The disjunction starts at false, so it stays false unless some element
                    // equals the searched one. Example: for values a and b it becomes false OR
                    // e==a OR e==b.
                    BoolExpr disjunctionExpr = ctx.mkBool(false);
                    for (Value value : values) {
                        Expr valueExpr = z3Solver.getCachedExpr(value);
                        // If any element has no cached expression, the disjunction would be
                        // incomplete, so the whole creation returns false.
                        if (valueExpr == null) {
                            return false;
                        }
                        BoolExpr containsExpr = ctx.mkEq(elementExpr, valueExpr);
                        disjunctionExpr = ctx.mkOr(disjunctionExpr, containsExpr);
                    }
                    z3Solver.assignExpression(disjunctionExpr, result);
                }

            } else {
                // A null element with a concrete collection returns false.
                return false;
            }
        } else {
            if (element == null) {
                return false;
            }
            ArraySymbol symbol = z3Solver.createArrayCollectionExpr(collection);
            Expr arrayExpr = symbol.getSeq();

            // The element is registered at the current depth like an added element. The result is
            // true exactly when the unit of its id is a subsequence of the collection's sequence.
            Value intValue = ValueCreator.createValueInt(symbol.getDepth());
            Value pairEntry = Value.builder().ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(intValue, element))
                    .build();

            IntNum id = ctx.mkInt(z3Solver.registerPairIndex(pairEntry, symbol).intValue());
            symbol.incrementDepth();
            z3Solver.assignExpression(ctx.mkContains(arrayExpr, ctx.mkUnit(id)), result);
        }
        return true;
    }

    private boolean containsContent(List<Value> values, Value element) {
        // Compares content values with equals via List.contains, so two elements with equal
        // contents match even if they are different Value objects.
        return values.stream().map(Value::getContentValue).toList().contains(element.getContentValue());
    }
}
