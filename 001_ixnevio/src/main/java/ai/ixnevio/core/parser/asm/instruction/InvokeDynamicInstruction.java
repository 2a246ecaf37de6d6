/*
 * Plain immutable holder for one dynamic call site: the owner, the called method name and
 * descriptor, the stack values involved, and the position data. All values are set once in the
 * constructor and read through Lombok getters. It does not extend Instruction, so it has no
 * fingerprint, loop flag or try/catch list, and takes no part in getMinRealValueUpdated. The
 * position data is stored as four loose fields instead of an InstructionInfo.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;

import lombok.Getter;

@Getter
public class InvokeDynamicInstruction {

    private final String owner;
    private final String methodNameCalled;
    private final String methodDesc;
    private final StackValue objectCalledPassedAsParameter;
    private final List<StackValue> parametersPassed;
    private final String label;
    private final int lineNumber;
    private final String instructionName;
    private final int instructionIndex;

    public InvokeDynamicInstruction(final String owner, final String methodNameCalled, final String methodDesc,
                                    final StackValue objectCalledPassedAsParameter, final List<StackValue> parametersPassed,
                                    final String label, final int lineNumber, final String instructionName, final int instructionIndex){
        this.owner = owner;
        this.methodNameCalled = methodNameCalled;
        this.methodDesc = methodDesc;
        this.objectCalledPassedAsParameter = objectCalledPassedAsParameter;
        // The caller's list reference is kept as is, so later changes made to that list are
        // visible through the getter.
        this.parametersPassed = parametersPassed;
        this.label = label;
        this.lineNumber = lineNumber;
        this.instructionName = instructionName;
        this.instructionIndex = instructionIndex;
    }

    @Override
    public String toString() {
        // lineNumber is not printed, so two call sites that differ only by line produce the same
        // text.
        return "InvokeDynamicInstruction" +
                "{" +
                "owner=" + owner +
                ", methodNameCalled=" + methodNameCalled +
                ", methodDesc=" + methodDesc +
                ", objectCalledPassedAsParameter=" + objectCalledPassedAsParameter +
                ", parametersPassed=" + parametersPassed +
                ", label=" + label +
                ", instructionName=" + instructionName +
                ", instructionIndex=" + instructionIndex +
                "}";
    }
}
