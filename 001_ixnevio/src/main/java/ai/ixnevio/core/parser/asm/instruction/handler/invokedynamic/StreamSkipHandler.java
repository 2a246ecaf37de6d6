/*
 * Produces the stream returned by skip: the items after the first n are copied into a new List
 * value, set as its suggested content, and that list is wrapped as the stream content of the
 * return value.
 */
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
 * Handler to skip the first n elements
 * For simplicity we create a new list
 * */
public class StreamSkipHandler extends StreamHandler{
    @Override
    protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction, List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List",null,null,null,null);
        List<Value> newList = new ArrayList<>();
        // An unknown skip count leaves the call unhandled by returning false, before any content
        // is set on the return value.
        if(parameterValue.getContentValue() == null){
            return false;
        }
        int limit = ((Long) parameterValue.getContentValue()).intValue();

        // Example: five items with n = 2 keep indexes 2, 3 and 4; when n is at least the item
        // count the new list stays empty.
        if(itemValuesToProcess.size() > limit){
            for(int i=limit;i<itemValuesToProcess.size();i++){
                newList.add(itemValuesToProcess.get(i));
            }
        }

        //set new list as suggested content
        newCollection.setSuggestedContent(new CollectionContent(newList));
        //set the suggested content to the value expected to be returned.
        valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
        return true;
    }
}
