/*
 * Describes a conditional branch: its opcode, one or two evaluated values, the index to jump to,
 * and a source-range object. Inputs are the first value plus the second when it is present. The
 * simple name embeds the opcode, and the fingerprint is the text form.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.ArrayList;
import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;

public class IfInstruction extends Instruction {

    private final int opcode;
    private final StackValue evaluated;
    /**
     * This may be null; getInputValues then returns a one-element list.
     */
    private final StackValue evaluated2;
    private final int indexIfGoto;
    /**
     * Stored for callers only. toString leaves it out, so it has no effect on the fingerprint.
     */
    private final SourceCodeBranchExpressionWithRange sourceRange;

    public IfInstruction(int opcode, int lineNumber, String label, int index, String name, StackValue evaluated,
                         StackValue evaluated2, int indexIfGoto, SourceCodeBranchExpressionWithRange sourceRange) {
        super(new InstructionData(lineNumber, label, index, name));
        this.opcode = opcode;
        this.evaluated = evaluated;
        this.evaluated2 = evaluated2;
        this.indexIfGoto = indexIfGoto;
        this.sourceRange = sourceRange;
    }

    @Override
    public String getSimpleName() {
        // Appends the opcode to the class name; for example, opcode 10 gives "IfInstruction10".
        return super.getSimpleName() + opcode;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The list is a mutable ArrayList so the optional second value can be appended. The first
        // value must be non-null because List.of rejects nulls.
        List<StackValue> list = new ArrayList<>(List.of(evaluated));
        if (evaluated2 != null) {
            list.add(evaluated2);
        }
        return list;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "IfInstruction{" +
                "opcode=" + opcode +
                ", evaluated=" + evaluated +
                ", evaluated2=" + evaluated2 +
                ", indexIfGoto=" + indexIfGoto +
                ", super='" + super.toString() + "'}";
    }

    public int getOpcode() {
        return opcode;
    }

    public StackValue getEvaluated() {
        return evaluated;
    }

    public StackValue getEvaluated2() {
        return evaluated2;
    }

    public int getIndexIfGoto() {
        return indexIfGoto;
    }

    public SourceCodeBranchExpressionWithRange getSourceRange() {
        return sourceRange;
    }
}
