package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

/**
 * Binary bitwise or shift operation on two stack operands.
 */
public class BitwiseInstruction extends Instruction {

	/**
	 * type indicates what operation this instruction is.
	 */
	private final Type operation;

	/**
	 * leftOperand is the left side operand used in the evaluation.
	 */
	private final StackValue leftOperand;

	/**
	 * rightOperand is the right side operand used in the evaluation.
	 */
	private final StackValue rightOperand;

	/**
	 * result is the value of the evaluation result.
	 */
	private final StackValue result;

	public BitwiseInstruction(InstructionData instructionData, Type operation, StackValue leftOperand, StackValue rightOperand, StackValue result) {
		super(instructionData);
		this.operation = operation;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
		this.result = result;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Left then right; for shifts the right operand is the shift distance. Both must be
		// non-null for List.of.
		return List.of(leftOperand, rightOperand);
	}

	@Override
	public String buildFingerprint() {
		// Fingerprint is toString and leaves out the operation kind and operands.
		return toString();
	}

	@Override
	public String toString() {
		return "BitwiseInstruction{index=" + getIndex() + ", super='" + super.toString() + "'}";
	}

	public Type getOperation() {
		return operation;
	}

	public StackValue getLeftOperand() {
		return leftOperand;
	}

	public StackValue getRightOperand() {
		return rightOperand;
	}

	public StackValue getResult() {
		return result;
	}

	public static enum Type {
		AND, OR, XOR, LEFT_SHIFT, RIGHT_SHIFT, U_RIGHT_SHIFT
	}

}
