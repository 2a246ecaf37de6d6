/*
 * Models reading a given number of bytes from an input stream into a buffer. Like the single-read
 * creator, it asserts that the stream's current depth lies inside the call sequence, records a
 * ("readNBytes", buffer) pair at that slot and advances the depth. It then constrains the length
 * of the buffer's own sequence to equal the requested length value. If the stream symbol is
 * already marked modified, the buffer becomes an empty array and no assertions are added.
 */
package ai.ixnevio.core.smt.z3.expression.creator.inputstream;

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
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;

public class InputStreamReadNBytesExpressionCreator implements ExpressionCreator {
	
	private final Value streamValue;
	private final Value lengthValue;
	private final Value bufferValue;

	public InputStreamReadNBytesExpressionCreator(Value streamValue, Value lengthValue, Value bufferValue) {
		this.streamValue = streamValue;
		this.lengthValue = lengthValue;
		this.bufferValue = bufferValue;
	}

	/*
	 * (assert (< stream.depth (length seq)))
	 * (assert (= (nth seq stream.depth) pairIndex(method, bufferValue)))
	 * (assert (= (length bufferValue) lengthValue))
	 */
	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		// lengthValue is required because its integer expression drives the buffer-length
		// assertion below.
		if (streamValue == null || lengthValue == null || streamValue.getIxnevioType() != IxnevioType.INPUT_STREAM) {
			return false;
		}

		ArraySymbol arraySymbol = solver.createArrayCollectionExpr(streamValue);
		Expr seq = arraySymbol.getSeq();
		Context context = solver.getContext();
		// The depth is read before incrementDepth, so it names the slot for this call rather than
		// the next one.
		IntNum depth = context.mkInt(arraySymbol.getDepth());

		// empty stream
		if (arraySymbol.isModified()) {
			bufferValue.setContent(new ArrayContent());
			return true;
		}

		arraySymbol.incrementDepth();
		// The bound depth < length keeps the mkNth lookup below inside the sequence.
		solver.addAssertion(context.mkLt(depth, context.mkLength(seq)));

		Value methodValue = Value.builder()
				.ixnevioType(IxnevioType.BASIC)
				.valueType("java.lang.String")
				.content(RegularContent.create("readNBytes"))
				.build();
		Value pairValue = Value.builder()
				.ixnevioType(IxnevioType.PAIR)
				.content(new PairContent(methodValue, bufferValue))
				.build();
		// The pair's registered integer is what the stream sequence must hold at this depth.
		IntNum pairIndex = context.mkInt(solver.registerPairIndex(pairValue, arraySymbol).intValue());

		solver.addAssertion(context.mkEq(context.mkNth(seq, depth), pairIndex));
		IntExpr lengthExpr = solver.getIntExpr(lengthValue);

		// The buffer gets an array symbol of its own, and its length is tied to lengthExpr; a
		// length value of 4, for example, forces a four-element buffer sequence.
		ArraySymbol bufferSymbol = solver.createArrayCollectionExpr(bufferValue);
		solver.addAssertion(context.mkEq(context.mkLength(bufferSymbol.getSeq()), lengthExpr));
		return true;
	}
}
