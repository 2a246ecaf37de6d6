/*
 * Builds the value that an array-creating dynamic call returns. Each explicit argument becomes an
 * array element keyed by its position, and the return value is marked as an array that holds them.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrayCreationHandler extends BaseStreamHandler {

    @Override
    protected boolean processElements(final ClassLoader classLoader,
                                      final MethodExecutionState state,
                                      final MethodCallInstruction instruction,
                                      final List<Parameter2> lambdaParameters,
                                      final List<Value> explicitArgumentValues,
                                      final Value returnValue) {
        // Keys are boxed Integer positions counted from 0, so the arguments a, b, c give {0=a,
        // 1=b, 2=c}, and no arguments give an empty map.
        final Map<Object, Value> arrayBoundaries = new HashMap<>();
        int index = 0;
        for (final var explicitArgumentValue : explicitArgumentValues) {
            arrayBoundaries.put(index++, explicitArgumentValue);
        }
        returnValue.setIxnevioType(IxnevioType.ARRAY);
        returnValue.setContent(new ArrayContent(arrayBoundaries));
        // This method has no path that returns false.
        return true;
    }

}
