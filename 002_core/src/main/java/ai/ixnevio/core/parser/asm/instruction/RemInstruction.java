package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

/**
 * Remainder of two operands, integer or floating point; it has no entry in the arithmetic
 * operation kinds.
 */
public class RemInstruction extends Instruction {

	/**
	 * floatingPoint indicates this is a floating remainder instruction, otherwise it's an
	 * integer remainder instruction.
	 */
	private final boolean floatingPoint;

	/**
	 * dividend is the value of the dividend used in the evaluation.
	 */
	private final StackValue dividend;

	/**
	 * divisor is the value of the divisor used in the evaluation.
	 */
	private final StackValue divisor;

	/**
	 * result is the value of the evaluation result.
	 */
	private final StackValue result;

	public RemInstruction(InstructionData instructionData, boolean floatingPoint, StackValue dividend, StackValue divisor, StackValue result) {
		super(instructionData);
		this.floatingPoint = floatingPoint;
		this.dividend = dividend;
		this.divisor = divisor;
		this.result = result;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Dividend first, then divisor; the result is output, not input. List.of rejects null, so
		// both must be set.
		return List.of(dividend, divisor);
	}

	@Override
	public String buildFingerprint() {
		// Fingerprint equals toString, which leaves out the operand values, so any toString change
		// alters fingerprints.
		return toString();
	}

	@Override
	public String toString() {
		return "REMInstruction{index=" + getIndex() + ", super='" + super.toString() + "'}";
	}

	public boolean isFloatingPoint() {
		return floatingPoint;
	}

	public StackValue getDividend() {
		return dividend;
	}

	public StackValue getDivisor() {
		return divisor;
	}

	public StackValue getResult() {
		return result;
	}

}
