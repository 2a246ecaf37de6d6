package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * for filter, list should be already filled or create new value and add to list
 * then call filter lambda method and check it's return value and have final filtered list
 * then add list into return value from filter call
 *
 */
public class StreamFilterHandler extends StreamHandler{

	@Override
	protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext,
			Value valueExpectedToBeReturned, List<Pair<Value, Value>> itemValuesResult) {
		
		Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List", 
				null, null, null, null);
		
		// Only a Boolean TRUE result keeps an item; a null or FALSE result drops it. Source order
		// is kept.
		List<Value> filteredValues = itemValuesResult.stream()
		.filter(p -> (Boolean.TRUE.equals(p.getRight().getContentValue())))
		.map(Pair::getLeft).toList();
		
		// The kept items go into a fresh list returned as StreamContent, so the next stream call
		// reads them as suggested content.
		newCollection.setSuggestedContent(new CollectionContent(filteredValues));
		valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
		
		return true;
	}
	
}
