package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Handle map on a stream of items.
 * For simplicity we just create the new list of mapped content as the return list
 * */
public class StreamMapHandler extends StreamHandler{

    /**
     * Each pair holds the original item on the left and its mapped result on the right, and only
     * the right sides form the returned stream.
     */
    @Override
    protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext, Value valueExpectedToBeReturned, List<Pair<Value,Value>> itemValuesResult) {
        Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List",null,null,null,null);
        List<Value> modifiedItems =  itemValuesResult.stream().map(Pair::getRight).toList();
        //Create a new list with the modified items -- no attempt to modify the existing list.
        newCollection.setSuggestedContent(new CollectionContent(modifiedItems));
        valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
        //Take the generic type from the first mapped item
        if(itemValuesResult.isEmpty()){
            valueExpectedToBeReturned.setGenericValueType(null);
        }else if(itemValuesResult.get(0) != null && itemValuesResult.get(0).getRight() != null){
            valueExpectedToBeReturned.setGenericValueType(itemValuesResult.get(0).getRight().getValueType());
        }
        return true;
    }
}
