/*
 * Builds the stream returned by takeWhile from pairs of each item and its predicate result,
 * keeping items up to the first one whose result is not true.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class StreamTakeWhileHandler extends StreamHandler{

    @Override
    protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext, Value valueExpectedToBeReturned, List<Pair<Value,Value>> itemValuesResult) {
        Value newCollection = methodPathBuilderContext.getValueCreator().createNewValue("java.util.List",null,null,null,null);
        List<Value> newValues = new ArrayList<>();
        for(Pair<Value,Value> p: itemValuesResult){
            // Only a content value equal to Boolean.TRUE keeps going; false, null or an unknown
            // result ends the prefix. Example: results true, true, false, true keep the first two
            // items.
            if(!Boolean.TRUE.equals(p.getRight().getContentValue())){
                break;
            }
            newValues.add(p.getLeft());
        }
        newCollection.setSuggestedContent(new CollectionContent(newValues));
        valueExpectedToBeReturned.setContent(new StreamContent(newCollection));
        return true;
    }
}
