/*
 * Turns a call to a static java.lang.Math method into solver constraints. dispatchMathCall chooses
 * by argument count: one argument goes to the unary table, two go to the binary table, and any
 * other count yields false. Each table builds the matching creator from the argument Values and
 * the result Value, then returns what the solver's applyCreator reports. A unary name without its
 * own creator may still be handled by a creator that MethodLearner derives for that Math method.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.learn.MethodLearner;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.AbsCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.CubeCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.MaxCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.MinCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.ToDegreesCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.ToRadiansCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.AcosCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.AsinCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.AtanCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.CeilCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.CosCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.ExpCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.FloorCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.Log10Creator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.LogCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.PowerCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.RintCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.RoundCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.SinCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse.TanCreator;

import java.util.List;

/**
 * Creates solver expressions for calls to static java.lang.Math methods.
 */
public class StaticMathCallCreator {

	/**
	 * Only the learned fallback in createUnaryMathCall uses this loader, passing it to a new
	 * MethodLearner.
	 */
	private final ClassLoader classLoader;

	public StaticMathCallCreator(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	boolean dispatchMathCall(Z3Solver z3Solver,
	                         String name,
	                         List<Parameter2> parameters,
	                         Value result) {
		boolean created;
		// Overloads are told apart only by arity, so max with two arguments reaches
		// createBinaryMathCall, while a call with zero or three arguments returns false without
		// touching the solver.
		switch(parameters.size()) {
			case 1:
				created = createUnaryMathCall(z3Solver, name, parameters, result);
				break;
			case 2:
				created = createBinaryMathCall(z3Solver, name, parameters, result);
				break;
			default:
				created = false;
		}

		return created;
	}

	private boolean createUnaryMathCall(Z3Solver z3Solver,
                                        String name,
                                        List<Parameter2> parameters,
                                        Value result) {
		// The argument Value may be null; the default branch checks for that before using it, but
		// the named cases pass it on as is.
		Value a = parameters.get(0).getParserStackValue().getValue();
		return switch (name) {
			case "acos" -> z3Solver.applyCreator(new AcosCreator(a, result));
			case "asin" -> z3Solver.applyCreator(new AsinCreator(a, result));
			case "atan" -> z3Solver.applyCreator(new AtanCreator(a, result));
			case "ceil" -> z3Solver.applyCreator(new CeilCreator(a, result));
			case "cos" -> z3Solver.applyCreator(new CosCreator(a, result));
			case "exp" -> z3Solver.applyCreator(new ExpCreator(a, result));
			case "floor" -> z3Solver.applyCreator(new FloorCreator(a, result));
			case "log10" -> z3Solver.applyCreator(new Log10Creator(a, result));
			case "log" -> z3Solver.applyCreator(new LogCreator(a, result));
			case "rint" -> z3Solver.applyCreator(new RintCreator(a, result));
			case "round" -> z3Solver.applyCreator(new RoundCreator(a, result));
			case "sin" -> z3Solver.applyCreator(new SinCreator(a, result));
			case "tan" -> z3Solver.applyCreator(new TanCreator(a, result));

			case "abs" -> z3Solver.applyCreator(new AbsCreator(a, result));

			case "cbrt" -> z3Solver.applyCreator(new CubeCreator(a, result));

			case "toDegrees" -> z3Solver.applyCreator(new ToDegreesCreator(a, result));
			case "toRadians" -> z3Solver.applyCreator(new ToRadiansCreator(a, result));
			// The fallback runs only when both the argument and the result are double-typed. For
			// example, sqrt with a double argument and a double result asks MethodLearner for a
			// creator, while an int argument yields false.
			default -> {
				// Fall back to a learned expression creator for other double-valued Math methods
				if(a != null && TypeUtil.isDouble(a.getValueType()) &&
					TypeUtil.isDouble(result.getValueType())) {
					// A new MethodLearner is built on each fallback call. A null creator means no
					// learned expression exists, and the switch then yields false.
					ExpressionCreator expressionCreator = new MethodLearner(classLoader)
						.findMethod(Math.class, name).getExpressionCreator(a, result);
					if(expressionCreator != null) {
						yield z3Solver.applyCreator(expressionCreator);
					}
				}
				yield false;
			}
		};
	}

	/**
	 * Called only with exactly two parameters; names other than min, max and pow yield false.
	 */
	private boolean createBinaryMathCall(Z3Solver z3Solver,
                                         String name,
                                         List<Parameter2> parameters,
                                         Value result) {
		// The arguments keep their call order, so for pow the first is the base of Math.pow and
		// the second is its exponent.
		Value a = parameters.get(0).getParserStackValue().getValue();
		Value b = parameters.get(1).getParserStackValue().getValue();
		return switch (name) {
			case "min" -> z3Solver.applyCreator(new MinCreator(a, b, result));
			case "max" -> z3Solver.applyCreator(new MaxCreator(a, b, result));
			case "pow" -> z3Solver.applyCreator(new PowerCreator(a, b, result));
			default -> false;
		};
	}


}
