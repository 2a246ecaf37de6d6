/*
 * Models a single-byte or whole-stream read from an input stream as Z3 constraints on that
 * stream's sequence of recorded calls. The stream's array symbol keeps a depth cursor. Each read
 * asserts that the cursor lies inside the sequence and that the element at the cursor equals the
 * index registered for a (method name, result) pair, then advances the cursor. A whole-stream read
 * marks the symbol modified, so later reads on the same stream skip the solver and get an empty or
 * end-of-stream result directly.
 */
package ai.ixnevio.core.smt.z3.expression.creator.inputstream;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

public class InputStreamReadExpressionCreator implements ExpressionCreator {
	
	private final Value streamValue;
	private final Value resultValue;

	public InputStreamReadExpressionCreator(Value streamValue, Value resultValue) {
		this.streamValue = streamValue;
		this.resultValue = resultValue;
	}

	/*
	 * (assert (< stream.depth (length seq)))
	 * (assert (= (nth seq stream.depth) pairIndex(method, resultValue)))
	 */
	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		if (streamValue == null || streamValue.getIxnevioType() != IxnevioType.INPUT_STREAM) {
			return false;
		}

		ArraySymbol arraySymbol = solver.createArrayCollectionExpr(streamValue);
		Expr seq = arraySymbol.getSeq();
		Context context = solver.getContext();
		// The depth is taken before incrementDepth below, so both assertions refer to the slot
		// this call occupies; depth 2, for example, is the third call on the stream.
		IntNum depth = context.mkInt(arraySymbol.getDepth());

		// empty stream
		if (arraySymbol.isModified()) {
			// Once a whole-stream read has happened, an array result becomes empty and a
			// single-byte result becomes -1, and no assertions are added.
			if (TypeUtil.isArray(resultValue.getValueType())) {
				resultValue.setContent(new ArrayContent());
			} else {
				resultValue.setContent(RegularContent.create(-1));
			}
			return true;
		}

		arraySymbol.incrementDepth();
		solver.addAssertion(context.mkLt(depth, context.mkLength(seq)));

		// The method name stored in the pair separates single-byte reads ("read") from
		// whole-stream reads ("readAllBytes").
		String s = "read";
		if (TypeUtil.isArray(resultValue.getValueType())) {
			s = "readAllBytes";
		}
		Value methodValue = Value.builder()
				.ixnevioType(IxnevioType.BASIC)
				.valueType("java.lang.String")
				.content(RegularContent.create(s))
				.build();

		Value pairValue = Value.builder()
				.ixnevioType(IxnevioType.PAIR)
				.content(new PairContent(methodValue, resultValue))
				.build();
		// registerPairIndex ties the pair to the stream symbol and returns an integer, and the
		// sequence element at this depth must equal that integer.
		IntNum pairIndex = context.mkInt(solver.registerPairIndex(pairValue, arraySymbol).intValue());

		solver.addAssertion(context.mkEq(context.mkNth(seq, depth), pairIndex));
		if (TypeUtil.isArray(resultValue.getValueType())) {
			// Marking the symbol modified sends every later read on this stream into the
			// empty-stream branch above.
			arraySymbol.markModified();
		} else {
			// A single-byte result lies between -1 (end of stream) and 255.
			solver.addAssertion(context.mkLe(solver.getArithExpr(resultValue), context.mkInt(255)));
			solver.addAssertion(context.mkGe(solver.getArithExpr(resultValue), context.mkInt(-1)));
		}
		return true;
	}
}
