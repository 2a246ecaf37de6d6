/*
 * Asserts that the result equals the smaller of two arithmetic operands through a single
 * if-then-else, so the solver can choose operands that reach a wanted result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class MinCreator implements ExpressionCreator {
	private final Value left;
	private final Value right;
	private final Value result;

	public MinCreator(Value left, Value right, Value result) {
		this.left = left;
		this.right = right;
		this.result = result;
	}

	@Override
	public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
		Expr leftExpr = z3Solver.getArithExpr(left);
		Expr rightExpr = z3Solver.getArithExpr(right);
		Expr resultExpr = z3Solver.getArithExpr(result);

		Context ctx = z3Solver.getContext();
		// For left 5 and right -1 the test 5 <= -1 fails, giving -1. Equal operands take the left
		// branch.
		z3Solver.addAssertion(ctx.mkEq(resultExpr, ctx.mkITE(ctx.mkLe(leftExpr, rightExpr), leftExpr, rightExpr)));
		return true;
	}
}
