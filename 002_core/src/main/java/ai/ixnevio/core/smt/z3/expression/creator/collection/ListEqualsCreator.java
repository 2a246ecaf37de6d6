/*
 * Models List.equals between a list and another value, writing a boolean into output. A second
 * value whose type is not a List subtype gives false at once, and two concrete lists are compared
 * with List.equals. If either side is symbolic, both sides become Z3 sequences and their entry ids
 * are shared through shareIds. Output is then bound to the equality of the two sequences.
 */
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

import java.util.List;

public class ListEqualsCreator implements ExpressionCreator {
    private final Value first;
    private final Value second;

    private final Value output;

    public ListEqualsCreator(Value first, Value second, Value output) {
        this.first = first;
        this.second = second;
        this.output = output;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        TypeUtil typeUtil = new TypeUtil(classLoader);

        Boolean check;
        // Each collection check returns early with its non-null verdict. The first list is checked
        // before the type test on the second, and the second list only after that test passes.
        if ((check = ExpressionCreatorUtil.checkCollectionValue(this.first, solver)) != null) {
            return check;
        }

        if (!typeUtil.isListSubType(this.second.getValueType())) {
            this.output.setContent(RegularContent.create(false));
            return true;
        }

        if ((check = ExpressionCreatorUtil.checkCollectionValue(this.second, solver)) != null) {
            return check;
        }

        if (this.first.getSuggestedContent() != null && this.second.getSuggestedContent() != null) {
            //both lists are concrete values
            List<Value> firstVals = ((CollectionContent) this.first.getSuggestedContent()).getValues();
            CollectionContent secondContent = (CollectionContent) this.second.getSuggestedContent();
            if (secondContent == null) {
                this.output.setContent(RegularContent.create(false));
            } else {
                // The comparison is position by position and relies on each Value's equals.
                this.output.setContent(RegularContent.create(firstVals.equals(secondContent.getValues())));
            }
            return true;
        }

        Context context = solver.getContext();
        ArraySymbol firstArray;
        // A concrete first list is converted into a sequence and its suggested content is then
        // cleared, so later creators that test for suggested content treat it as symbolic. The
        // second list keeps its content.
        if (this.first.getSuggestedContent() != null) {
            firstArray = solver.createCollectionFromValue(this.first);
            this.first.setSuggestedContent(null);
        } else {
            firstArray = solver.createArrayCollectionExpr(this.first);
        }

        Expr firstExpr = firstArray.getSeq();
        ArraySymbol secondArray;
        if (this.second.getSuggestedContent() != null) {
            secondArray = solver.createCollectionFromValue(this.second);
        } else {
            secondArray = solver.createArrayCollectionExpr(this.second);
        }
        Expr secondExpr = secondArray.getSeq();

        firstArray.shareIds(secondArray);

        // The equality is assigned to output instead of being decided here, which leaves the
        // verdict to the solver.
        BoolExpr equalsExpr = context.mkEq(firstExpr, secondExpr);
        solver.assignExpression(equalsExpr, this.output);

        return true;
    }
}
