/*
 * Records an array element read: the array and index operands and the element value produced,
 * together with the common instruction data.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class ArrayLoadInstruction extends Instruction {

	/**
	 * The array variable used in the evaluation.
	 */
	private final StackValue arrayVariable;

	/**
	 * The index of the array item we're trying to retrieve.
	 */
	private final StackValue arrayIndex;

	/**
	 * The array item we retrieved.
	 */
	private final StackValue arrayItem;

	public ArrayLoadInstruction(InstructionData instructionData, StackValue arrayVariable, StackValue arrayIndex, StackValue arrayItem) {
		super(instructionData);
		this.arrayVariable = arrayVariable;
		this.arrayIndex = arrayIndex;
		this.arrayItem = arrayItem;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Inputs are the array then the index, in that order; the retrieved item is the output and
		// is left out.
		return List.of(arrayVariable, arrayIndex);
	}

	@Override
	public String buildFingerprint() {
		// Fingerprint equals toString, so the three values and the superclass text all take part.
		return toString();
	}

	@Override
	public String toString() {
		// The item is printed under the key arrayItemReturned, not the field name; anything
		// parsing this text or comparing fingerprints depends on that key.
		return "ArrayLoadInstruction{arrayVariable=" + arrayVariable + ", arrayIndex=" + arrayIndex + ", arrayItemReturned=" + arrayItem + ", super='" + super.toString() + "'}";
	}

	public StackValue getArrayVariable() {
		return arrayVariable;
	}

	public StackValue getArrayIndex() {
		return arrayIndex;
	}

	public StackValue getArrayItem() {
		return arrayItem;
	}
	
}
