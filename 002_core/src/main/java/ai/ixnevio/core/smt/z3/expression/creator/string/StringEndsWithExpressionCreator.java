/*
 * Models String.endsWith. When both contents are known the check runs in Java. Otherwise the
 * suffix's Z3 term is compared with the tail of the subject's term, and the equality is bound to
 * result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqSort;

public class StringEndsWithExpressionCreator implements ExpressionCreator {

    private final Value subject;
    private final Value suffix;
    private final Value result;

    public StringEndsWithExpressionCreator(Value subject, Value suffix, Value result) {
        this.subject = subject;
        this.suffix = suffix;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // A missing operand fails the creation, and a NULL-typed operand succeeds with result
        // untouched.
        if(subject == null || suffix == null) {
            return false;
        }

        if(subject.getIxnevioType() == IxnevioType.NULL || suffix.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        if(subject.isFilled() && suffix.isFilled()) {
            String subjectStr = (String) subject.getContentValue();
            String suffixStr = (String) suffix.getContentValue();
            // A null content on either side gives false.
            result.setContent(RegularContent.create(subjectStr != null && suffixStr != null && subjectStr.endsWith(suffixStr)));
        } else {
            Context context = solver.getContext();
            Expr<SeqSort<CharSort>> subjectExpr = solver.getStringExpr(subject);
            Expr<SeqSort<CharSort>> suffixExpr = solver.getStringExpr(suffix);

            IntNum initialIndex = context.mkInt(0);
            IntExpr subjectLengthExpr = context.mkLength(subjectExpr);

            // endIndex is len(subject) minus len(suffix), and the extract length is len(subject)
            // minus endIndex, which equals len(suffix). For "hello" and "lo", endIndex is 3 and
            // the extract covers characters 3 to 4, giving "lo".
            ArithExpr endIndex = context.mkSub(subjectLengthExpr, context.mkLength(suffixExpr));
            ArithExpr subjectSubstringExpr = solver.getContext().mkSub(subjectLengthExpr, endIndex);

            // endIndex must lie between 0 and subject's length
            solver.addAssertion(context.mkGe(endIndex, initialIndex));
            // These assertions hold regardless of result, so every model keeps the suffix no
            // longer than the subject.
            solver.addAssertion(context.mkLe(endIndex, context.mkLength(subjectExpr)));

            Expr contains = context.mkExtract(subjectExpr, endIndex, subjectSubstringExpr);
            // suffix must be contained in subject starting at endIndex for the result to be true!
            solver.assignExpression(context.mkEq(suffixExpr, contains), result);

        }
        return true;
    }
}
