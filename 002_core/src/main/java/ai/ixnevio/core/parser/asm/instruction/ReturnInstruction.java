/*
 * Records a return that yields a value, keeping the returned StackValue as its single input.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class ReturnInstruction extends Instruction {

	/**
	 * The returned value.
	 */
	private final StackValue returnValue;
	
	public ReturnInstruction(int index, String id, int lineNumber, String text, StackValue returnValue) {
		// Builds its own InstructionData from the index, id, line number and text, unlike the
		// constructors that take a ready InstructionData.
		super(new InstructionData(index, id, lineNumber, text));
		this.returnValue = returnValue;
	}

	@Override
	public List<StackValue> getInputValues() {
		// The returned value is the only input; List.of throws if it is null.
		return List.of(returnValue);
	}

	@Override
	public String buildFingerprint() {
		return toString();
	}

	@Override
	public String toString() {
		return "ReturnInstruction{evaluated='"+ returnValue +"',super='"+super.toString()+"'}";
	}

	public StackValue getReturnValue() {
		return returnValue;
	}
}
