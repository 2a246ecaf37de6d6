package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the equals method in the Java Set interface.
 * This method compares the specified object with the set for equality.
 * It returns true if the specified object is also a set, so the two sets have the same size,
 * and every member of the specified set is contained in this set.
 *
 * Note: Ensuring both operands are sets is crucial due to the possibility of generating mixed expressions.
 */
public class SetEqualsCreator implements ExpressionCreator {
    private final Value first;
    private final Value second;
    private final Value result;

    public SetEqualsCreator(Value first, Value second, Value result) {
        this.first = first;
        this.second = second;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // if this is a null pointer exception, we throw it
        Boolean isThrowByIXNEVIO = ExpressionCreatorUtil.checkCollectionValue(first, solver);

        // first is checked before the type test. second is checked only once it is known to be a
        // set.
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;
        // check if this is a set
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // A non-set argument is unequal and gets no collection check.
        if (!typeUtil.isSetSubType(second.getValueType())) {
            result.setContent(RegularContent.create(false));
            return true;
        }

        // if this is a null pointer exception, we throw it
        isThrowByIXNEVIO = ExpressionCreatorUtil.checkCollectionValue(second, solver);
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;

        if (first.getSuggestedContent() != null && second.getSuggestedContent() != null) {
            List<Value> firstValue = ((CollectionContent) first.getSuggestedContent()).getValues();
            CollectionContent secondCollection = (CollectionContent) second.getSuggestedContent();
            // Both sides have concrete content here; a missing second collection compares unequal.
            if (secondCollection == null) {
                result.setContent(RegularContent.create(false));
            } else {
                List<Value> secondValue = secondCollection.getValues();
                // Comparison goes through HashSet, so order and duplicates are ignored. For
                // example, [a, a, b] equals [b, a].
                Set firstSet = new HashSet(firstValue);
                Set secondSet = new HashSet(secondValue);
                result.setContent(RegularContent.create(firstSet.equals(secondSet)));
            }
        } else {
            Context ctx = solver.getContext();
            ArraySymbol arraySymbolOne;
            if (first.getSuggestedContent() != null) {
                arraySymbolOne = solver.createCollectionFromValue(first);
                first.setSuggestedContent(null);
            } else {
                arraySymbolOne = solver.createArrayCollectionExpr(first);
            }
            Expr listOne = arraySymbolOne.getSeq();
            ArraySymbol arraySymbolTwo;
            if (second.getSuggestedContent() != null) {
                arraySymbolTwo = solver.createCollectionFromValue(second);
            } else {
                arraySymbolTwo = solver.createArrayCollectionExpr(second);
            }
            Expr listTwo = arraySymbolTwo.getSeq();
            // Ids must be shared before the keys are read, so keys from both symbols are
            // comparable.
            arraySymbolOne.shareIds(arraySymbolTwo);
            List<Integer> keysTwo = arraySymbolTwo.getKeys();
            // Symbolic equality means equal sequence length, with every registered key of each
            // side contained in the other.
            BoolExpr finalExpr = ctx.mkEq(ctx.mkLength(listOne), ctx.mkLength(listTwo));
            for (Integer key : keysTwo) {
                BoolExpr existsKeyInListOne = ctx.mkContains(listOne, ctx.mkUnit(ctx.mkInt(key)));
                finalExpr = ctx.mkAnd(finalExpr, existsKeyInListOne);
            }
            List<Integer> keysOne = arraySymbolOne.getKeys();
            for (Integer key : keysOne) {
                BoolExpr existsKeyInListTwo = ctx.mkContains(listTwo, ctx.mkUnit(ctx.mkInt(key)));
                finalExpr = ctx.mkAnd(finalExpr, existsKeyInListTwo);
            }
            // result is bound to the formula, not to a fixed boolean.
            solver.assignExpression(finalExpr, result);
        }
        return true;
    }
}
