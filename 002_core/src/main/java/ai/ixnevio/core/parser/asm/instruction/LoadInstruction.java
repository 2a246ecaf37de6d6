/*
 * Pairs the variable value being read with the copy placed on the stack. It reports no inputs, so
 * its earliest value time is 0. The fingerprint text starts with the origin's class type and
 * generic type.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class LoadInstruction extends Instruction {

    private final VariableStackValue origin;
    private final VariableStackValue copy;

    public LoadInstruction(int lineNumber, String label, int index, String name, VariableStackValue origin, VariableStackValue copy) {
        super(new InstructionData(lineNumber, label, index, name));
        this.origin = origin;
        this.copy = copy;
    }

    public VariableStackValue getOrigin() {
        return origin;
    }

    public VariableStackValue getCopy() {
        return copy;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // This calls getClassType and getGenericType on origin, which must therefore be non-null.
        return "LoadInstruction{, type='" + getOrigin().getClassType() + "', genericType='" + getOrigin().getGenericType() + "', origin='" + origin + "', copy='" + copy + "', super='" + super.toString() + "'}";
    }
}
