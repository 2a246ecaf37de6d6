/*
 * Records a load of a variable as two VariableStackValue objects, the origin and its copy. It does
 * not override getListStackValueEvaluated, so its evaluated list is empty and
 * getMinRealValueUpdated returns 0 for it. Its fingerprint is its toString.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

/* It register a VariableStackValue when it is loaded */
public class LoadInstruction extends Instruction {

    /**
     * Source of the type and generic type printed by toString, so it must be non-null whenever
     * toString or buildFingerprint is called.
     */
    private final VariableStackValue origin;
    private final VariableStackValue copy;

    public LoadInstruction(int lineNumber, String label, int index, String instruction,
                           VariableStackValue origin, VariableStackValue copy){
        super(new InstructionInfo(lineNumber,label,index,instruction));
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
        // Embeds the base toString, so label, name and loop flag are part of the fingerprint along
        // with both values.
        return "LoadInstruction" +
                "{" +
                ", type='" + getOrigin().getClassType() + '\'' +
                ", genericType='" + getOrigin().getGenericType() + '\'' +
                ", origin='" + origin + '\'' +
                ", copy='" + copy + '\'' +
                ", super='" + super.toString() + '\''+
                '}';
    }
}
