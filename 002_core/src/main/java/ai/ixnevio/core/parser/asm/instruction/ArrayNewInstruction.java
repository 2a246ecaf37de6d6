/*
 * Records an array creation: the requested element count as its operand and the array value it
 * produces, plus the common instruction data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class ArrayNewInstruction extends Instruction {

	/**
	 * The variable we're trying to init.
	 */
	private final StackValue arrayVariable;

	/**
	 * The number of elements in this array we're trying to init.
	 */
	private final StackValue numberOfElements;

	public ArrayNewInstruction(InstructionData instructionData, StackValue arrayVariable, StackValue numberOfElements) {
		super(instructionData);
		this.arrayVariable = arrayVariable;
		this.numberOfElements = numberOfElements;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Only the element count is an input; arrayVariable is the created array and is not
		// listed.
		return List.of(numberOfElements);
	}

	@Override
	public String buildFingerprint() {
		// Fingerprint equals toString, so it depends on both values and on the superclass text.
		return toString();
	}

	@Override
	public String toString() {
		// Prints the array before the count, even though only the count is an input.
		return "ArrayNewInstruction{arrayVariable=" + arrayVariable + ", numberOfElements=" + numberOfElements + ", super='" + super.toString() + "'}";
	}

	public StackValue getArrayVariable() {
		return arrayVariable;
	}

	public StackValue getNumberOfElements() {
		return numberOfElements;
	}
	
}
