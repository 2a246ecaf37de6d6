/*
 * Sets the result of an iterator's hasNext call from the iterator's position in its backing
 * collection. When the collection has concrete suggested content, the boolean is computed directly
 * by comparing the index with the element count. Otherwise the comparison index < length of the
 * collection's sequence becomes a solver expression bound to the result. A null collection is
 * accepted without setting anything, while non-iterator input or non-collection content returns
 * false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.iterator;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;

public class IteratorHasNextExpressionCreator implements ExpressionCreator {
	private final Value iteratorValue;
	private final Value resultValue;
	
	public IteratorHasNextExpressionCreator(Value iteratorValue, Value resultValue) {
		this.iteratorValue = iteratorValue;
		this.resultValue = resultValue;
	}

	/*
		hasNext(iterator.of.collection) => int(iterator.index) < len(iterator.of.collection)
	 */
	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		if (iteratorValue.getContent() instanceof IteratorContent iteratorContent && iteratorContent.getCollectionValue() != null) {

			// A NULL collection counts as handled, and the result is left as it is.
			if (iteratorContent.getCollectionValue().getIxnevioType() == IxnevioType.NULL) {
				return true;
			}

			Content collectionContent = iteratorContent.getCollectionValue().getSuggestedContent();
			if (collectionContent != null) {
				if (collectionContent instanceof CollectionContent) {
					// With three elements, index 2 gives true and index 3 gives false. The index
					// is only read here and never advanced.
					resultValue.setContent(RegularContent.create(iteratorContent.getIndex() < ((CollectionContent) collectionContent).getValues().size()));
				} else {
					return false;
				}
			} else {
				// Without concrete content, the collection is modelled as a symbolic sequence. A
				// null symbol means it cannot be modelled, and the creator returns false.
				ArraySymbol arraySymbol = solver.createArrayCollectionExpr(iteratorContent.getCollectionValue());
				if (arraySymbol == null) {
					return false;
				}

				Expr seq = arraySymbol.getSeq();
				Context context = solver.getContext();
				// The comparison is not asserted. It is passed to assignExpression together with
				// the result value.
				IntExpr len = context.mkLength(seq);

				// iterator.index < len(iterator.of.collection)
				solver.assignExpression(
						context.mkLt(context.mkInt(iteratorContent.getIndex()), len),
						resultValue
				);
			}

			return true;
		} else {
			return false;
		}
	}
}
