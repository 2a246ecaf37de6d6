/*
 * Encodes Java's substring with one or two indices for the Z3 solver by binding the result to the
 * slice of the source that begins at start and has length end - start. A missing source or start
 * makes create return false, while a source of NULL type adds no constraint and returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;

public class SubstringCreator implements ExpressionCreator {

    private final Value source;
    private final Value start;
    private final Value end;
    private final Value result;

    public SubstringCreator(Value source, Value start, Value end, Value result) {
        this.source = source;
        this.start = start;
        this.end = end;
        this.result = result;

    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (source == null || start == null) {
            return false;
        }
        if (source.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Expr sourceExpr = z3Solver.getStringExpr(source);

        IntExpr startExpr = z3Solver.getIntExpr(start);
        // Without an end index the slice runs to the end of the source, so "hello" with start 2
        // gives extract(2, 5 - 2) = "llo"; this end needs no bounds of its own.
        IntExpr endExpr = end == null ? z3Solver.getContext().mkLength(sourceExpr) : z3Solver.getIntExpr(end);
        // Keeps start within [0, length] and, when end is given, end within [start, length].
        // Example: "hello" with 1 and 3 gives extract(1, 2) = "el".
        z3Solver.addAssertion(z3Solver.getContext().mkGe(startExpr, z3Solver.getContext().mkInt(0)));
        z3Solver.addAssertion(z3Solver.getContext().mkLe(startExpr, z3Solver.getContext().mkLength(sourceExpr)));
        if (end != null) {
            z3Solver.addAssertion(z3Solver.getContext().mkGe(endExpr, startExpr));
            z3Solver.addAssertion(z3Solver.getContext().mkLe(endExpr, z3Solver.getContext().mkLength(sourceExpr)));
        }

        ArithExpr lengthExpr = z3Solver.getContext().mkSub(endExpr, startExpr);
        z3Solver.assignExpression(z3Solver.getContext().mkExtract(sourceExpr, startExpr, lengthExpr), result);
        return true;
    }

}
