/*
 * Records a throw, keeping the thrown value as its single input and building instruction data from
 * the raw arguments.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class ThrowInstruction extends Instruction {

	/**
	 * The thrown value.
	 */
	private final StackValue exception;

	public ThrowInstruction(int index, String id, int lineNumber, String text, StackValue exception) {
		super(new InstructionData(index, id, lineNumber, text));
		this.exception = exception;
	}

	@Override
	public List<StackValue> getInputValues() {
		// List.of rejects null, so exception must be present.
		return List.of(exception);
	}

	@Override
	public String buildFingerprint() {
		return toString();
	}

	@Override
	public String toString() {
		// Only the thrown value's class type is printed, so throws of different values of the same
		// class and instruction data share a fingerprint.
		return "ThrowInstruction{exception='" + getException().getClassType() + "',super='" + super.toString() + "'}";
	}

	public StackValue getException() {
		return exception;
	}
	
}
