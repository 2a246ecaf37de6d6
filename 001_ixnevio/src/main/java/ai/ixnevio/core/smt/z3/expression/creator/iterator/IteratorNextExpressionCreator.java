/*
 * Answers next() on an iterator value, either from a concrete suggested collection or as a
 * constraint on the backing collection's solver sequence. In the concrete case, the element at the
 * iterator's index is copied into the result and the index is advanced. When the index has passed
 * the end, an exception value is copied instead. In the symbolic case, the current index becomes
 * the slot, the index is advanced, and a pair of a null key and the result is registered so that
 * its id sits at that slot. Finally, the result's type is taken from the iterator's generic type
 * when one is set.
 */
package ai.ixnevio.core.smt.z3.expression.creator.iterator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

@RequiredArgsConstructor
public class IteratorNextExpressionCreator implements ExpressionCreator {

	private final Value iteratorValue;
	private final Value resultValue;

	@Override
	public boolean create(Z3ContextManager z3ContextManager) {

		if (iteratorValue.getIxnevioType() != IxnevioType.ITERATOR) {
			return false;
		}

		Content content = iteratorValue.getContent();

		if (content == null) {
			// Missing content is derived by ExpressionCreatorUtil; non-iterator content, or
			// iterator content without a collection, makes the call unmodelled.
			content = ExpressionCreatorUtil.createIteratorContent(iteratorValue);
		}

		if (!(content instanceof IteratorContent iteratorValueContent) || iteratorValueContent.getCollectionValue() == null) {
			return false;
		}

		// A null-typed collection is accepted and the result is left unchanged.
		if (iteratorValueContent.getCollectionValue().getIxnevioType() == IxnevioType.NULL) {
			return true;
		}

		Content suggestedContent = iteratorValueContent.getCollectionValue().getSuggestedContent();
		if (suggestedContent != null) {
			if (suggestedContent instanceof CollectionContent collectionContent) {
				// Past the end, for example index 3 over 3 values, the result becomes a
				// java.util.NoSuchElementException exception value and the index does not move.
				if (iteratorValueContent.getIndex() >= collectionContent.getValues().size()) {
					Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
					resultValue.copy(exceptionValue);
				} else {
					Value valueFromCollection = collectionContent.getValues().get(iteratorValueContent.getIndex());
					resultValue.copyWithCopySuggestedListener(valueFromCollection);
					// Advancing here lets the next call return the following element: index 1 over
					// 3 values returns element 1 and moves the index to 2.
					iteratorValueContent.increaseIndex();
				}
			} else {
				return false;
			}

			return true;
		}

		SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(iteratorValueContent.getCollectionValue());

		if (sequenceValueExpressions == null) {
			return false;
		}

		Expr<SeqSort<IntSort>> listExpr = sequenceValueExpressions.getLastExpression();

		Context context = z3ContextManager.getContext();

		IntNum indexExpression = context.mkInt(iteratorValueContent.getIndex());

		// The index is captured before it is advanced, so index 0 uses slot 0 and the next call
		// uses slot 1.
		iteratorValueContent.increaseIndex();

		// add length constraint
		BoolExpr lengthConstraint = context.mkLt(indexExpression, context.mkLength(listExpr));
		// Forces the collection's sequence to hold more than index elements, so the nth term taken
		// below is defined.
		z3ContextManager.addConstraint(lengthConstraint);

		// pair is a new value containing a null key and the call result
		Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
		Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
			.content(new PairContent(nullValue, resultValue)).build();

		Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
		IntNum intNum = context.mkInt(idValue);

		Expr<IntSort> intSortExpr = context.mkNth(listExpr, indexExpression);
		BoolExpr eqExpr = context.mkEq(intSortExpr, intNum);

		z3ContextManager.addConstraint(eqExpr);

		String resultValueFullType = iteratorValue.getGenericValueType();
		// When the iterator has a generic type, the result takes its class part as value type and
		// IxnevioType, and its generic part as generic type. With a blank generic type, the result
		// type is left as is.
		if (StringUtils.isNotBlank(resultValueFullType)) {
			ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(resultValueFullType);
			resultValue.setIxnevioType(IxnevioType.getIxnevioType(typePair.getLeft()));
			resultValue.setValueType(typePair.getLeft());
			resultValue.setGenericValueType(typePair.getRight());
		}

		return true;
	}
}
