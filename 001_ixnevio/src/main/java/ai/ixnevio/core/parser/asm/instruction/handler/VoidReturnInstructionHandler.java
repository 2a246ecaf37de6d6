/*
 * Handles a void return by setting the context's return value to a new fixed Value of type VOID.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

public class VoidReturnInstructionHandler implements InstructionHandler {

	@Override
	public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        // A new Value is built on every call, so separate paths never share one return object.
        Value valueExpectedToBeReturned = Value.builder().ixnevioType(IxnevioType.VOID).fixed(true).build();
        methodPathBuilderContext.setReturnValue(valueExpectedToBeReturned);
	}

}
