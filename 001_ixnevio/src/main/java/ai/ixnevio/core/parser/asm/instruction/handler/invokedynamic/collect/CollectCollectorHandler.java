/*
 * Strategy for filling the value returned by a collect call from the stream items and the source
 * collection value.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

import java.util.List;

public interface CollectCollectorHandler {
    boolean handle(MethodPathBuilderContext methodPathBuilderContext, List<Value> itemValuesToProcess, Value originalListValue, Value valueExpectedToBeReturned);
}
