/*
 * Records a store: the value written, as its only input, and a VariableStackValue whose class and
 * generic types describe the target, plus instruction data built from the raw arguments.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

import java.util.List;

public class StoreInstruction extends Instruction {

	/**
	 * The type of value stored.
	 */
	private final VariableStackValue valueType;

	/**
	 * The stored value.
	 */
	private final StackValue storedValue;

	/**
	 * valueType must be non-null, because toString, and so buildFingerprint, reads its types.
	 */
	public StoreInstruction(int index, String id, int lineNumber, String text, VariableStackValue valueType, StackValue storedValue) {
		super(new InstructionData(index, id, lineNumber, text));
		this.valueType = valueType;
		this.storedValue = storedValue;
	}

	@Override
	public List<StackValue> getInputValues() {
		// Only the written value is an input; the target description is not.
		return List.of(storedValue);
	}

	@Override
	public String buildFingerprint() {
		return toString();
	}

	@Override
	public String toString() {
		// The fingerprint holds the target's class and generic type but not the stored value
		// itself.
		return "StoreInstruction{, type='" + getValueType().getClassType() + "', genericType='" + getValueType().getGenericType() + "', super='" + super.toString() + "'}";
	}

	public VariableStackValue getValueType() {
		return valueType;
	}

	public StackValue getStoredValue() {
		return storedValue;
	}
	
}
