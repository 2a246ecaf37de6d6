package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

/**
 * Binary add, subtract, multiply or divide on two stack operands.
 */
public class ArithmeticInstruction extends Instruction {

	/**
	 * type indicates what operation this instruction is.
	 */
	private final Type operation;

	/**
	 * FloatingPoint indicates if this is a float-point operator instruction (FADD,
	 * FMUL, FDIV, FSUB...) or an integer operator instruction (IADD, IMUL, IDIV,
	 * ISUB...)
	 */
	private final boolean floatingPoint;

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

	public ArithmeticInstruction(InstructionData instructionData, Type operation, boolean floatingPoint, StackValue leftOperand, StackValue rightOperand, StackValue result) {
		super(instructionData);
		this.operation = operation;
		this.floatingPoint = floatingPoint;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
		this.result = result;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Left operand before right; the result is not an input. Neither operand may be null,
		// since List.of rejects null.
		return List.of(leftOperand, rightOperand);
	}

	@Override
	public String buildFingerprint() {
		// Fingerprint is toString, which holds only index and base data, not operation or
		// operands.
		return toString();
	}

	@Override
	public String toString() {
		return "ArithmeticInstruction{index=" + getIndex() + ", super='" + super.toString() + "'}";
	}

	public Type getOperation() {
		return operation;
	}

	public boolean isFloatingPoint() {
		return floatingPoint;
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

	/**
	 * Remainder is not listed here; it is modelled by RemInstruction.
	 */
	public static enum Type {
		ADD, SUBTRACT, MULTIPLY, DIVIDE
	}

}
