/*
 * Records a string concatenation: a recipe string, the ordered operand values and the resulting
 * string value. Its inputs are exactly the operand list.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class StringConcatenationInstruction extends Instruction {

	/**
	 * Kept as given and printed verbatim in toString; this class never reads inside it.
	 */
	private final String recipe;
	private final List<StackValue> parameters;
	private final StackValue resultValue;

	public StringConcatenationInstruction(InstructionData instructionData, String recipe, List<StackValue> parameters, StackValue resultValue) {
		super(instructionData);
		// The list is stored as passed, not copied, so later changes by the caller show through in
		// inputs and fingerprint.
		this.parameters = parameters;
		this.recipe = recipe;
		this.resultValue = resultValue;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Returns the same list as getParameters, so inputs keep the operands' order and count.
		return parameters;
	}

	@Override
	public String buildFingerprint() {
		return toString();
	}

	@Override
	public String toString() {
		// Fingerprint equals this text, so recipe, result, every parameter and the superclass text
		// all affect it.
		return "StringConcatenationInstruction{recipe=" + recipe + ", resultValue=" + resultValue + ", parameters='" + parameters.toString() + "', super='" + super.toString()
				+ "'}";
	}

	public String getRecipe() {
		return recipe;
	}

	public List<StackValue> getParameters() {
		return parameters;
	}

	public StackValue getResultValue() {
		return resultValue;
	}
	
}
