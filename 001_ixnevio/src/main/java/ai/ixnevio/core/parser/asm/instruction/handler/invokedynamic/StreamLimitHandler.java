package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler to limit the elements to first n count
 * For simplicity we create a new list
 * */
public class StreamLimitHandler extends StreamHandler {
    @Override
    protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction, List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned) {
        // The count comes from the first call argument, whose content is a Long narrowed to int.
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List",null,null,null,null);
        List<Value> newList = new ArrayList<>();
        // Without a concrete count the limit cannot be applied, so false reports that these items
        // were not handled here.
        if(parameterValue.getContentValue() == null){
            return false;
        }
        //filter the first n elements.
        int limit = ((Long) parameterValue.getContentValue()).intValue();
        // For example, 5 items with limit 3 keep items 0 to 2, and 5 items with limit 7 copy all
        // five.
        if(itemValuesToProcess.size() > limit){
            for(int i=0;i<limit;i++){
                newList.add(itemValuesToProcess.get(i));
            }
        }else{
            newList.addAll(itemValuesToProcess);
        }
        //set new list as suggested content
        newCollection.setSuggestedContent(new CollectionContent(newList));
        //set the suggested content to the value expected to be returned.
        valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
        return true;
    }
}
