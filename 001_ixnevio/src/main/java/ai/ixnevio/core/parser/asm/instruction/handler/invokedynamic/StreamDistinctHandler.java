/*
 * Implements stream distinct without running any lambda. The gathered items are reduced to the
 * first item for each distinct content value. The returned value becomes a stream over a newly
 * created List that holds those items as its suggested content.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StreamDistinctHandler extends StreamHandler{
    
	@Override
	protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                    List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned){
		
		Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List", 
				null, null, null, null);
		
		List<Value> distinctList = new ArrayList<>();
		
		Set<Object> uniqueValues = new HashSet<>();
        
        // Equality follows the content values' equals and hashCode in a HashSet, and the original
        // order is kept. Example: contents 1, 2, 1, null, null keep the items holding 1, 2 and the
        // first null.
        for (Value v : itemValuesToProcess) {
            if (!uniqueValues.contains(v.getContentValue())) {
            	uniqueValues.add(v.getContentValue());
                distinctList.add(v);
            }
        }
		
		newCollection.setSuggestedContent(new CollectionContent(distinctList));
		valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
		
		return true;
	}
}
