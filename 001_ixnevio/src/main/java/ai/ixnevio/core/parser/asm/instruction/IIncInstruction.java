/*
 * Captures an in-place increment of a local variable, holding the variable as a VariableStackValue
 * and the signed step, which iinc applies without using the operand stack.
 * getListStackValueEvaluated is not overridden here. The fingerprint is the toString text, built
 * from the variable's reference and the increment.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

public class IIncInstruction extends Instruction {
    private final VariableStackValue variable;
    private final int increment;

    /**
     * "iinc 1 1"
     * "iinc 1 -1"
     */
    public IIncInstruction(int lineNumberOfSourceCode, String label, int index, String instruction,
                           VariableStackValue variable, int increment) {
        super(new InstructionInfo(lineNumberOfSourceCode, label, index, instruction));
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
    /**
     * Calls getReference on the variable, so the variable must be non-null to print or fingerprint
     * the instruction.
     */
    @Override
    public String toString() {
        return "IIncInstruction{" +
                "variable='" + variable.getReference() + '\'' +
                "increment='" + increment + '\'' +
                ",super='" + super.toString() + '\'' +
                '}';
    }
}
