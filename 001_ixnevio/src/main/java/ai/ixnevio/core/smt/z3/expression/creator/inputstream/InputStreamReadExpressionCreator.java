/*
 * Models a read() or readAllBytes() call on an input-stream value as the next item in that
 * stream's solver sequence. The sequence's current length gives the slot for this call. Once the
 * stream is marked ended, the result is set directly to an empty array or -1. Otherwise the length
 * is advanced, the sequence must reach that slot, and a pair of method name and result is
 * registered so that its id sits at that slot. An array result also marks the stream ended, and a
 * single-byte result is bounded.
 */
package ai.ixnevio.core.smt.z3.expression.creator.inputstream;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class InputStreamReadExpressionCreator implements ExpressionCreator {

	private final Value inputStreamValue;
	private final Value resultValue;

	@Override
	public boolean create(Z3ContextManager z3ContextManager) {

		// Only input-stream values are handled; returning false adds nothing to the solver
		// context.
		if (inputStreamValue == null || inputStreamValue.getIxnevioType() != IxnevioType.INPUT_STREAM) {
			return false;
		}

		SequenceValueExpressions sequenceValueExpressions =
			z3ContextManager.createSequenceValueExpressions(inputStreamValue);

		Expr<SeqSort<IntSort>> listExpr = sequenceValueExpressions.getLastExpression();

		Context context = z3ContextManager.getContext();

		// The slot index is read before incrementLength, so with a length of 2 this call takes
		// slot 2 and the length becomes 3.
		IntNum indexExpression = context.mkInt(sequenceValueExpressions.getLength());

		// no more items in the sequence: return an empty array or -1 (end of stream)
		if (sequenceValueExpressions.isEndOfSequence()) {
			if (TypeUtil.isArray(resultValue.getValueType())) {
				resultValue.setContent(new ArrayContent());
			} else {
				resultValue.setContent(RegularContent.create(-1));
			}
			return true;
		}

		sequenceValueExpressions.incrementLength();

		// add length constraint
		BoolExpr lengthConstraint = context.mkLt(indexExpression, context.mkLength(listExpr));
		// Forces the stream's sequence to hold more than index elements, so the nth term taken
		// below is defined.
		z3ContextManager.addConstraint(lengthConstraint);

		// pair is a new value containing the method name and the call result
		String methodName = "read";

		// The result type picks the recorded method: an array result stands for reading the whole
		// remaining stream.
		if (TypeUtil.isArray(resultValue.getValueType())) {
			methodName = "readAllBytes";
		}

		Value methodNameValue = Value.builder().ixnevioType(IxnevioType.BASIC).valueType("java.lang.String")
			.content(RegularContent.create(methodName))
			.build();
		Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
			.content(new PairContent(methodNameValue, resultValue)).build();

		Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
		IntNum intNum = context.mkInt(idValue);

		Expr<IntSort> intSortExpr = context.mkNth(listExpr, indexExpression);
		BoolExpr eqExpr = context.mkEq(intSortExpr, intNum);

		z3ContextManager.addConstraint(eqExpr);

		if (TypeUtil.isArray(resultValue.getValueType())) {
			// After readAllBytes nothing is left, so any later read on this stream takes the end
			// branch above.
			sequenceValueExpressions.markEndOfSequence();
		} else {
			Expr<? extends ArithSort> numberExpression = z3ContextManager.createNumberExpression(resultValue);
			int maxByte = 255;
			// Bounds a single-byte read result from above at 255 and from below at -1.
			BoolExpr upperBoundExpr = context.mkLe(numberExpression, context.mkInt(maxByte));

			z3ContextManager.addConstraint(upperBoundExpr);
			z3ContextManager.addConstraint(context.mkGe(numberExpression, context.mkInt(-1)));
		}

		return true;
	}
}
