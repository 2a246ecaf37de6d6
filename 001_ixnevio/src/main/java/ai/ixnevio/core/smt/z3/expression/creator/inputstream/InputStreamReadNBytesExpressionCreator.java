/*
 * Models a readNBytes call on an input-stream value as the next item in that stream's solver
 * sequence, with the same slot, length and id steps as the single read. Once the stream is marked
 * ended, the result is just an empty array. Otherwise a pair of the method name and the result is
 * tied by id to the current slot. The result array's own sequence must then have exactly the
 * requested length. The stream is not marked ended here, so further reads can follow.
 */
package ai.ixnevio.core.smt.z3.expression.creator.inputstream;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class InputStreamReadNBytesExpressionCreator implements ExpressionCreator {

	private final Value inputStreamValue;
	private final Value lengthValue;
	private final Value resultValue;

	@Override
	public boolean create(Z3ContextManager z3ContextManager) {

		// Both the stream and the requested length are needed; without them no constraint is added
		// and false is returned.
		if (inputStreamValue == null || lengthValue == null
			|| inputStreamValue.getIxnevioType() != IxnevioType.INPUT_STREAM) {
			return false;
		}

		SequenceValueExpressions sequenceValueExpressions =
			z3ContextManager.createSequenceValueExpressions(inputStreamValue);

		Expr<SeqSort<IntSort>> listExpr = sequenceValueExpressions.getLastExpression();

		Context context = z3ContextManager.getContext();

		IntNum indexExpression = context.mkInt(sequenceValueExpressions.getLength());

		// no more items in the sequence: return an empty array
		if (sequenceValueExpressions.isEndOfSequence()) {

			resultValue.setContent(new ArrayContent());

			return true;
		}

		// The slot was captured above, so advancing now gives the next call on this stream the
		// following slot.
		sequenceValueExpressions.incrementLength();

		// add length constraint
		BoolExpr lengthConstraint = context.mkLt(indexExpression, context.mkLength(listExpr));
		z3ContextManager.addConstraint(lengthConstraint);

		// pair is a new value containing the method name and the call result
		Value methodNameValue = Value.builder().ixnevioType(IxnevioType.BASIC).valueType("java.lang.String")
			.content(RegularContent.create("readNBytes"))
			.build();
		Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
			.content(new PairContent(methodNameValue, resultValue)).build();

		Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
		IntNum intNum = context.mkInt(idValue);

		Expr<IntSort> intSortExpr = context.mkNth(listExpr, indexExpression);
		BoolExpr eqExpr = context.mkEq(intSortExpr, intNum);

		z3ContextManager.addConstraint(eqExpr);

		IntExpr numberExpression = z3ContextManager.createIntExpr(lengthValue);
		SequenceValueExpressions resultExp = z3ContextManager.createSequenceValueExpressions(resultValue);
		Expr<SeqSort<IntSort>> lastExpression = resultExp.getLastExpression();

		// Ties the result's length to the requested count: a length value of 4 makes the returned
		// array's sequence exactly 4 long.
		z3ContextManager.addConstraint(context.mkEq(context.mkLength(lastExpression), numberExpression));

		return true;
	}

}
