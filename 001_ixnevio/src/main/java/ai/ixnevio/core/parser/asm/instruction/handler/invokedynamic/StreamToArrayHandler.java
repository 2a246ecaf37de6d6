/*
 * Turns the collected stream items into an array value by indexing them in stream order and
 * forcing the return value's type to ARRAY.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamToArrayHandler extends StreamHandler {
    @Override
    protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction, List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned) {
        Map<Integer,Value> map = new HashMap<>();
        int count = 0;
        // Keys run from 0 to size minus 1, so three items give keys 0, 1 and 2, and no items give
        // an empty array content.
        for (Value v : itemValuesToProcess) {
            map.put(count++, v);
        }
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.ARRAY);
        valueExpectedToBeReturned.setContent(new ArrayContent(map));
        return true;
    }
}
