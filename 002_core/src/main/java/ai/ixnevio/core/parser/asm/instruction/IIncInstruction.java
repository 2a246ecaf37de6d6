/*
 * Records an in-place change of a local variable by a fixed int amount. No inputs are reported, so
 * its earliest value time is 0, and the fingerprint shows only the variable's reference and the
 * increment.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class IIncInstruction extends Instruction {

    private final VariableStackValue variable;
    private final int increment;

    public IIncInstruction(int lineNumber, String label, int index, String name, VariableStackValue variable, int increment) {
        super(new InstructionData(lineNumber, label, index, name));
        this.variable = variable;
        this.increment = increment;
    }

    public VariableStackValue getVariable() {
        return variable;
    }

    public int getIncrement() {
        return increment;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // The variable must be non-null because this calls getReference on it.
        return "IIncInstruction{" + "variable='" + variable.getReference() + "'increment='" + increment + "'," + "super='" + super.toString() + "'}";
    }
}
