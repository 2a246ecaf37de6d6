/*
 * Maps an iterator method call to a solver expression: createIteratorExpression reads the
 * iterator's Value from its stack value, picks the hasNext or next creator by method name, hands
 * it to the solver's applyCreator and returns that call's outcome.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.iterator.IteratorHasNextExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.iterator.IteratorNextExpressionCreator;

/**
 * Creates solver expressions for Iterator hasNext and next calls.
 */
public final class IteratorExpressionFactory {

    static boolean createIteratorExpression(Z3Solver z3Solver,
                                            StackValue iteratorStackValue, String name, Value result) {
        final Value iterator = iteratorStackValue.getValue();

        // Names other than hasNext and next fall through to false, which tells the caller that no
        // expression was made.
        if ("hasNext".equals(name)) {
            return z3Solver.applyCreator(new IteratorHasNextExpressionCreator(iterator, result));
        } else if ("next".equals(name)) {
            return z3Solver.applyCreator(new IteratorNextExpressionCreator(iterator, result));
        }
        return false;
    }

    private IteratorExpressionFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
