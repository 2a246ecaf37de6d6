/*
 * Sets the result of an iterator's next call and advances the iterator's index. With concrete
 * collection content, the element at the index is copied into the result. Past the end, the result
 * becomes a NoSuchElementException value and the index stays put. Without concrete content, the
 * collection is a solver sequence. The creator asserts that the index is in range and registers a
 * pair of a NULL-typed method marker and the result. It then asserts that the element at the index
 * equals the pair's registered integer and takes the result's type from the iterator's generic
 * type when one is present. The hasNext creator reads the same index without changing it, so the
 * order in which creators run decides which element each call sees.
 */
package ai.ixnevio.core.smt.z3.expression.creator.iterator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class IteratorNextExpressionCreator implements ExpressionCreator {
	private final Value iteratorValue;
	private final Value resultValue;

	public IteratorNextExpressionCreator(Value iteratorValue, Value resultValue) {
		this.iteratorValue = iteratorValue;
		this.resultValue = resultValue;
	}

	/*
	next(iterator) => nth(iterator.of.collection, iterator.index++)
	 */
	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		if (iteratorValue.getContent() instanceof IteratorContent iteratorContent && iteratorContent.getCollectionValue() != null) {
			
			// A NULL collection counts as handled, and the result is left untouched.
			if (iteratorContent.getCollectionValue().getIxnevioType() == IxnevioType.NULL) {
				return true;
			}

			Content collectionContent = iteratorContent.getCollectionValue().getSuggestedContent();
			if (collectionContent != null) {
				if (collectionContent instanceof CollectionContent) {
					// With three elements, index 3 yields the exception value, while index 1
					// yields the second element and moves the index to 2.
					if (iteratorContent.getIndex() >= ((CollectionContent) collectionContent).getValues().size()) {
						Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
						resultValue.copy(classLoader, exceptionValue);
					} else {
						Value next = (Value) ((CollectionContent) collectionContent).getValues().get(iteratorContent.getIndex());
						resultValue.copyWithCopySuggestedListener(classLoader, next);
						// The index advances only when an element was actually returned.
						iteratorContent.increaseIndex();
					}
				} else {
					return false;
				}
			} else {
				ArraySymbol arraySymbol = solver.createArrayCollectionExpr(iteratorContent.getCollectionValue());
				if (arraySymbol == null) {
					return false;
				}

				Expr seq = arraySymbol.getSeq();
				Context context = solver.getContext();
				// idx holds this call's position before increaseIndex, so the assertions use it
				// while the next call sees the following slot.
				IntNum idx = context.mkInt(iteratorContent.getIndex());
				iteratorContent.increaseIndex();

				// iterator.index < len(iterator.of.collection)
				solver.addAssertion(context.mkLt(idx, context.mkLength(seq)));

				// The method half of the pair is a NULL-typed value, unlike the input-stream
				// creators, which name the method with a string.
				Value methodValue = Value.builder()
						.ixnevioType(IxnevioType.NULL)
						.build();

				Value pairValue = Value.builder()
						.ixnevioType(IxnevioType.PAIR)
						.content(new PairContent(methodValue, resultValue))
						.build();
				IntNum pairIndex = context.mkInt(solver.registerPairIndex(pairValue, arraySymbol).intValue());

				// resultValue = arraySymbol[iterator.index++]
				solver.addAssertion(
								context.mkEq(
										context.mkNth(
												seq,
												idx
										),
										pairIndex
								)
				);

				String genericValueType = iteratorValue.getGenericValueType();
				// The element's class and ixnevio type come from the iterator's generic type.
				// Without one, the result's type is left as it was.
				if (StringUtils.isNotBlank(genericValueType)) {
					// The left part is used as the result's class and ixnevio type, and the right
					// part becomes its own generic type.
					ImmutablePair<String, String> classAndGenericValue = ClassUtil.extractClassAndGeneric(genericValueType);
					resultValue.setIxnevioType(IxnevioType.getIxnevioType(classLoader, classAndGenericValue.left));
					resultValue.setValueType(classLoader, classAndGenericValue.left);
					resultValue.setGenericValueType(classAndGenericValue.right);
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
}
