/*
 * Records an array length read: the array operand and the resulting length value, both as
 * StackValues alongside the common instruction data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class ArrayLengthInstruction extends Instruction {

	/**
	 * The array variable used in the evaluation.
	 */
	private final StackValue arrayVariable;

	/**
	 * The length of the array.
	 */
	private final StackValue arrayLength;

	public ArrayLengthInstruction(InstructionData instructionData, StackValue arrayVariable, StackValue arrayLength) {
		super(instructionData);
		this.arrayVariable = arrayVariable;
		this.arrayLength = arrayLength;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Only the array counts as an input; the length is the produced value.
		return List.of(arrayVariable);
	}

	@Override
	public String buildFingerprint() {
		// The fingerprint is the full toString, so any change to that text changes the
		// fingerprint.
		return toString();
	}

	@Override
	public String toString() {
		// Includes both stack values and the superclass text, so two reads differ in fingerprint
		// whenever either value or the instruction data differs.
		return "ArrayLengthInstruction{arrayVariable=" + arrayVariable + ", arrayLength=" + arrayLength + ", super='" + super.toString() + "'}";
	}

	public StackValue getArrayVariable() {
		return arrayVariable;
	}

	public StackValue getArrayLength() {
		return arrayLength;
	}
	
}
