/*
 * Builds the result of a stream dropWhile from the predicate result for each item. Items are
 * dropped until the first one whose result is Boolean.FALSE. That item and all items after it go
 * into a new List, which is wrapped as the returned stream.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class StreamDropWhileHandler extends StreamHandler{

	
	@Override
	protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext,
			Value valueExpectedToBeReturned, List<Pair<Value, Value>> itemValuesResult) {
		
		Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List", 
				null, null, null, null);
		
		List<Value> newValues = new ArrayList<>();
		boolean predicateFalse = false;
		
		// Example: results true, true, false, true keep the third and fourth items. A null or
		// non-Boolean result before the first false is dropped just like true.
		for(Pair<Value, Value> p: itemValuesResult){
			
			if(predicateFalse){
				newValues.add(p.getLeft());
				continue;
			}
			if(Boolean.FALSE.equals(p.getRight().getContentValue())){
				newValues.add(p.getLeft());
				predicateFalse = true;
				continue;
			}
		}
		newCollection.setSuggestedContent(new CollectionContent(newValues));
		valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
		
		return true;
	}
}
