/*
 * Captures a conditional branch: the opcode, one or two compared values, the target index and the
 * matching source branch expression with its range. The opcode is appended to the simple name. The
 * evaluated list always carries the first value and carries the second only when present. The
 * fingerprint is the toString text, which leaves out the branch expression.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Can have two StackValue that are evaluated when two values are compared;
 * If only one -  can be checked just false/true
 */
public class IfInstruction extends Instruction {
    @Getter
    private final int opcode;
    @Getter
    private final StackValue evaluated;
    @Getter
    private final StackValue evaluated2;
    @Getter
    private final int indexIfGoto;
    @Getter
    private final SourceCodeBranchExpressionWithRange branchExpressionWithRange;

    public IfInstruction(int opcode, int lineNumber, String label, int index, String instruction, StackValue evaluated,
                          StackValue evaluated2, int indexIfGoto, SourceCodeBranchExpressionWithRange branchExpressionWithRange) {
        super(new InstructionInfo(lineNumber, label, index, instruction));
        this.opcode = opcode;
        this.evaluated = evaluated;
        this.evaluated2 = evaluated2;
        this.indexIfGoto = indexIfGoto;
        this.branchExpressionWithRange = branchExpressionWithRange;
    }

    /**
     * Appending the opcode keeps ifs with different opcodes apart by simple name; for a base name
     * If and opcode 154 the result is If154.
     */
    @Override
    public String getSimpleName() {
        return super.getSimpleName() + opcode;
    }


    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // evaluated is required, because List.of throws NullPointerException on null, while
        // evaluated2 may be null for single-value tests. Copying into an ArrayList is what allows
        // the add that follows.
        final List<StackValue> allEvaluated = new ArrayList<>(List.of(this.evaluated));
        if (evaluated2 != null) {
            allEvaluated.add(this.evaluated2);
        }
        return allEvaluated;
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
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
