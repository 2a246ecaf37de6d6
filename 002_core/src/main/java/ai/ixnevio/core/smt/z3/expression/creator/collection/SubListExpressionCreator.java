/*
 * Models List.subList on a list value. If the list, the start or the end has no concrete value,
 * constraints are added instead of a result: an unfilled start is at least zero, end is at most
 * the list's length, end is at least start when either index is unfilled, and the result's
 * sequence becomes an extract of the source sharing its ids. When all three are concrete, the
 * bounds are checked directly: an out-of-range request yields an IndexOutOfBoundsException value,
 * otherwise a java.util.List collection of the selected elements.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * subList().
 */
public class SubListExpressionCreator implements ExpressionCreator {
    private final Value collection;
    private final Value startIndex;
    private final Value endIndex;
    private final Value result;

    /**
     * Constructor.
     *
     * @param collection  target val
     * @param startIndex  beginIndex
     * @param endIndex    endIndex
     * @param result      result
     */
    public SubListExpressionCreator(Value collection,
                                    Value startIndex,
                                    Value endIndex,
                                    Value result) {
        this.collection = collection;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean isSuccess = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
        if (isSuccess != null) return isSuccess;
        // Runs before both paths, so even a symbolic result carries the source's element type when
        // it had none.
        inheritGenericValueType();

        if (collection.getSuggestedContent() == null ||
                startIndex.getContentValue() == null ||
                endIndex.getContentValue() == null) {
            var collectionSym = z3Solver.createArrayCollectionExpr(collection);
            var collectionExpr = collectionSym.getSeq();
            // for startExpr
            var context = z3Solver.getContext();
            var startExpr = z3Solver.getIntExpr(startIndex);
            // A filled start is only bounded through end ≥ start; the non-negative bound is
            // asserted for an unknown start.
            if (!startIndex.isFilled()) {
                z3Solver.addAssertion(
                        context.mkGe(startExpr, context.mkInt(0)));
            }
            // for endExpr
            var endExpr = z3Solver.getIntExpr(endIndex);
            // The upper bound is asserted in every symbolic case, whether or not end is filled.
            z3Solver.addAssertion(
                    context.mkLe(
                            endExpr, z3Solver.getContext().mkLength(collectionExpr)));
            if (!startIndex.isFilled() || !endIndex.isFilled()) {
                z3Solver.addAssertion(
                        context.mkGe(endExpr, startExpr));
            }
            // for subLen
            var subLenExpr = z3Solver.getContext().mkSub(endExpr, startExpr);
            // for result
            var resultSym = z3Solver.createArrayCollectionExpr(result);
            // Sharing ids lets the result's elements keep the same pair or element identities as
            // the source's elements.
            collectionSym.shareIds(resultSym);
            // for resultExpr
            if (!startIndex.equals(endIndex)) {
                var resultExpr = context.mkExtract(collectionExpr, startExpr, subLenExpr);
                resultSym.setSeq(resultExpr);
            } else {
                resultSym.setSeq(context.mkExtract(collectionExpr, startExpr, context.mkInt(0)));
            }
            return true;
        }

        List<Value> arr = ((CollectionContent) collection.getSuggestedContent()).getValues();
        int beginIndexFromTarget = InstructionHandlerUtil.getIntegerFromContentValue(startIndex.getContentValue()),
                endIndexFromTarget = InstructionHandlerUtil.getIntegerFromContentValue(endIndex.getContentValue());

        // These match Java's subList bounds. For example, with size 3, begin 2 and end 1 fail
        // because begin exceeds end, and end 4 fails because it exceeds the size.
        if (beginIndexFromTarget < 0 || endIndexFromTarget > arr.size()
                || beginIndexFromTarget > endIndexFromTarget) {
            // result is an IndexOutOfBoundsException
            Value resultValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
            result.copy(classLoader, resultValue);
        } else {
            List<Value> newArr = arr.subList(beginIndexFromTarget, endIndexFromTarget);
            // The element type is taken from the first source element, or from the source when it is empty.
            String genericValueType = arr.isEmpty() ? collection.getGenericValueType() : arr.get(0).getValueType();
            Value resultValue = new Value(IxnevioType.COLLECTION, new CollectionContent(newArr), List.class.getName(), genericValueType);
            result.copy(classLoader, resultValue);
        }
        return true;
    }

    /**
     * An existing result generic type is never overwritten, and a blank source type is not copied.
     */
    private void inheritGenericValueType() {
        if (result.getGenericValueType() == null && StringUtils.isNotBlank(collection.getGenericValueType())) {
            result.setGenericValueType(collection.getGenericValueType());
        }
    }
}
