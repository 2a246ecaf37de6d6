/*
 * Models List.addAll(index, collection) and inserts the source's elements into the target at a
 * given position. If both sides are concrete, the lists are changed directly, and an out-of-range
 * index yields an IndexOutOfBoundsException value. Otherwise, the target sequence is split at the
 * index, and the source sequence is spliced between the two parts. The source's depth is added to
 * the target, and its ids are shared with it.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.List;

public class CollectionInsertAllCreator implements ExpressionCreator {

    private final Value target;
    private final Value index;
    private final Value source;
    private final Value result;

    public CollectionInsertAllCreator(Value target, Value index, Value source, Value result) {
        this.target = target;
        this.index = index;
        this.source = source;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkEitherCollectionValue(target, source, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }
        // An index value that the helper rejects ends creation with false before anything is
        // changed.
        if (InstructionHandlerUtil.isInvalidIndexValue(index)) {
            return false;
        }
        target.setObjectReturnedUsingReflection(null);
        // If concrete values and getting added
        if (target.getSuggestedContent() != null && source.getSuggestedContent() != null) {
            CollectionContent targetCollection = (CollectionContent) target.getSuggestedContent();
            int indexValue = InstructionHandlerUtil.getIntegerFromContentValue(index.getContentValue());
            // Valid positions run from 0 to size inclusive. Example: for a list of size 3, index 3
            // appends and index 4 gives the exception.
            if (indexValue > targetCollection.getValues().size() || indexValue < 0) {
                Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                result.copy(classLoader, exceptionValue);
            } else {
                List<Value> values = ((CollectionContent) source.getSuggestedContent()).getValues();
                targetCollection.getValues().addAll(indexValue, values);
                // The insertion has already run, so an empty source leaves the list unchanged and
                // gives false.
                if (values.isEmpty()) {
                    result.setContent(RegularContent.create(false));
                } else {
                    result.setContent(RegularContent.create(true));
                }
            }
            // If symbolic values and getting added
        } else {
            Context ctx = z3Solver.getContext();
            ArraySymbol t;
            Expr seq1;
            IntExpr seqLen1;
            if (target.getSuggestedContent() != null) {
                t = z3Solver.createCollectionFromValue(this.target);
                // The size of t
                seqLen1 = ctx.mkInt(t.getDepth());

                // The sequence for t
                seq1 = t.getSeq();
                target.setSuggestedContent(null);
            } else {
                t = z3Solver.createArrayCollectionExpr(this.target);
                seq1 = t.getSeq();
                seqLen1 = ctx.mkLength(seq1);
            }

            ArraySymbol s;
            if (source.getSuggestedContent() != null) {
                s = z3Solver.createCollectionFromValue(this.source);
            } else {
                s = z3Solver.createArrayCollectionExpr(this.source);
            }

            Expr seq2 = s.getSeq();

            int t2depth = s.getDepth();

            IntExpr idIntExpr = z3Solver.getIntExpr(index);
            IntNum zeroIntExpr = ctx.mkInt(0);
            // assert: index <= length of seq1
            z3Solver.addAssertion(ctx.mkLe(idIntExpr, ctx.mkLength(seq1)));

            // A source of depth 0 inserts nothing; the target sequence is kept, and result is
            // false.
            if (t2depth == 0) {
                this.result.setContent(RegularContent.create(false));
            } else {
                t.addDepth(t2depth);
                // mkExtract takes an offset and a length, so the prefix is extracted from 0 with
                // length index, and the suffix from index with length len minus index. Example:
                // with length 5 and index 2, the prefix covers positions 0 and 1, and the suffix
                // covers positions 2 to 4.
                ArithExpr subExpr3 = z3Solver.getContext().mkSub(idIntExpr, zeroIntExpr);

                ArithExpr subExpr4 = z3Solver.getContext().mkSub(seqLen1, idIntExpr);

                // the parts of seq1 before and after the index
                SeqExpr seq3 = ctx.mkExtract(seq1, zeroIntExpr, subExpr3);

                SeqExpr seq4 = ctx.mkExtract(seq1, idIntExpr, subExpr4);

                // The result is prefix, then source, then suffix; with index 2 and a source of 3
                // ids, the source ids take positions 2 to 4.
                seq1 = ctx.mkConcat(seq3, seq2, seq4);
                t.setSeq(seq1);
                t.shareIds(s);
                result.setContent(RegularContent.create(true));
            }
        }
        return true;
    }
}
