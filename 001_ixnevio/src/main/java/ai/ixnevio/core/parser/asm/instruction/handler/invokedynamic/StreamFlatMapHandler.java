/*
 * Implements stream flatMap by joining the streams the lambda returns into one new List, which
 * becomes the returned stream. When the source list is unfilled and its sequence length is zero,
 * the overridden creation hook makes the placeholder item a list itself. The lambda therefore
 * receives a collection-shaped argument.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StreamFlatMapHandler extends StreamHandler{
    
	@Override
	protected Value customCreateValueOnIfAddedCase(MethodPathBuilderContext methodPathBuilderContext,
			Value originalListValue, SequenceValueExpressions sequenceValueExpressions) {
		
		Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
		return InvokeDynamicHandlerUtil.createListAndAddToListItemValue(methodPathBuilderContext, originalListValue, z3ContextManager, sequenceValueExpressions);
	}

	@Override
	protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext,
			Value valueExpectedToBeReturned, List<Pair<Value, Value>> itemValuesResult) {
		
		Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List", 
				null, null, null, null);
		
		// [List[(1#1, StreamContent[2#0, 3#0]), (2#1, StreamContent[4#0, 5#0])]
		
		List<Value> list = new ArrayList<>();
		
		for(Pair<Value, Value> pair: itemValuesResult){
			
			// Each result's content is cast to StreamContent; a result with null content skips
			// both branches below and adds nothing.
			StreamContent sc = (StreamContent)pair.getRight().getContent();
			
			CollectionContent suggestedContent = sc == null ? null : (CollectionContent)sc.getCollectionValue().getSuggestedContent();

			// Example: two results whose inner lists hold x, y and z give the flat list x, y, z.
			if(suggestedContent != null){
				List<Value> values = suggestedContent.getValues();
				list.addAll(values);
			} else {
				// An unfilled inner stream is filled only when there is a single result whose
				// source item is not a collection. One item is created from the inner collection's
				// generic type, with that collection's uuid plus "item" as its uuid. It is set as
				// the inner collection's suggested content, so the inner and outer lists share it.
				if(itemValuesResult.size() == 1 && sc != null && pair.getLeft().getIxnevioType() != IxnevioType.COLLECTION){
					ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(sc.getCollectionValue().getGenericValueType());
					Value itemValue = methodPathBuilderContext.getValueCreator().createNewValue(typePair.getLeft(), 
							typePair.getRight(), null, sc.getCollectionValue().getUuid()+"item", null);
					sc.getCollectionValue().setSuggestedContent(new CollectionContent(List.of(itemValue)));
					list.add(itemValue);
				}
			}	
		}
		
		newCollection.setSuggestedContent(new CollectionContent(list));
		valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
		
		return true;
	}
}
