/*
 * Answers hasNext() on an iterator value by comparing the iterator's position with the size of its
 * backing collection. A concrete suggested collection gives a direct boolean result. Otherwise the
 * comparison is built as a solver term over the length of the collection's sequence and handed,
 * with the result value, to addResultPairToMap. The iterator's index is read but not advanced.
 */
package ai.ixnevio.core.smt.z3.expression.creator.iterator;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IteratorHasNextExpressionCreator implements ExpressionCreator {

	private final Value iteratorValue;
	private final Value resultValue;

	@Override
	public boolean create(Z3ContextManager z3ContextManager) {

		if (iteratorValue.getIxnevioType() != IxnevioType.ITERATOR) {
			return false;
		}

		Content content = iteratorValue.getContent();

		if (content == null) {
			// When the value has no content, an IteratorContent is derived by
			// ExpressionCreatorUtil; any other content, or one with no collection, is not
			// modelled.
			content = ExpressionCreatorUtil.createIteratorContent(iteratorValue);
		}

		if (!(content instanceof IteratorContent iteratorValueContent) || iteratorValueContent.getCollectionValue() == null) {
			return false;
		}

		// A null-typed collection is accepted without touching the result.
		if (iteratorValueContent.getCollectionValue().getIxnevioType() == IxnevioType.NULL) {
			// no-op
			return true;
		}

		Content suggestedContent = iteratorValueContent.getCollectionValue().getSuggestedContent();
		if (suggestedContent != null) {
			if (suggestedContent instanceof CollectionContent collectionContent) {
				// Concrete answer: index 2 over a suggested collection of 3 values gives true, and
				// index 3 gives false.
				resultValue.setContent(RegularContent.create(iteratorValueContent.getIndex() < collectionContent.getValues().size()));
			} else {
				return false;
			}

			return true;
		}

		SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(
			iteratorValueContent.getCollectionValue());


		if (sequenceValueExpressions == null) {
			return false;
		}

		Expr<SeqSort<IntSort>> listExpr = sequenceValueExpressions.getLastExpression();

		Context context = z3ContextManager.getContext();

		IntExpr lengthExpression = context.mkLength(listExpr);

		IntNum indexExpr = context.mkInt(iteratorValueContent.getIndex());

		// Symbolic form of the same check: index is less than the length of the collection's
		// sequence.
		BoolExpr boolExpr = context.mkLt(indexExpr, lengthExpression);

		z3ContextManager.addResultPairToMap(boolExpr, resultValue);

		return true;
	}
}
