/*
 * Handles a throw instruction by turning the thrown stack value into a Value typed EXCEPTION. It
 * passes that value, with the try/catch blocks around the throw, to the context's
 * adjustReturnValueOrNextIndex.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.ThrowInstruction;

public class ThrowInstructionHandler implements InstructionHandler  {

	@Override
	public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
		// The cast assumes this handler is dispatched only for ThrowInstruction.
		ThrowInstruction throwInstruction = (ThrowInstruction)instruction;
		Value exceptionValue = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(throwInstruction.getStackValue(), methodPathBuilderContext.getTargetObjectValue());
		// The type is forced to EXCEPTION whatever createValueFromParserStackValue inferred, and
		// valueUpdated is then called.
		exceptionValue.setIxnevioType(IxnevioType.EXCEPTION);
		exceptionValue.valueUpdated();
		methodPathBuilderContext.adjustReturnValueOrNextIndex(exceptionValue, throwInstruction.getTryCatchBlocksSurrounding());//TODO:: do we just return the exception, if we do should we also adjust the exercised branches
	}

}
