/*
 * Plain holder for a dynamic call site: owner, called method name and descriptor, the object
 * value, the passed parameter values, and position data. It does not extend Instruction, so it has
 * no fingerprint, no input values and no loop or try/catch flags. Callers read its fields only
 * through the getters.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

public class InvokeDynamicInstruction {

    private final String owner;
    private final String methodNameCalled;
    private final String methodDesc;
    private final StackValue objectCalled;
    /**
     * The caller's list is stored directly, so later changes to that list show through
     * getParametersPassed.
     */
    private final List<StackValue> parametersPassed;
    private final String label;
    private final int lineNumber;
    private final String instructionName;
    private final int instructionIndex;

    /**
     * Unlike the Instruction subclasses, this class takes position data as separate arguments
     * rather than as an InstructionData.
     */
    public InvokeDynamicInstruction(String owner, String methodNameCalled, String methodDesc,
                                    StackValue objectCalled, List<StackValue> parametersPassed, String label,
                                    int lineNumber, String instructionName, int instructionIndex) {
        this.owner = owner;
        this.methodNameCalled = methodNameCalled;
        this.methodDesc = methodDesc;
        this.objectCalled = objectCalled;
        this.parametersPassed = parametersPassed;
        this.label = label;
        this.lineNumber = lineNumber;
        this.instructionName = instructionName;
        this.instructionIndex = instructionIndex;
    }

    @Override
    public String toString() {
        // The line number is not printed, and objectCalled appears under the label
        // objectCalledPassedAsParameter.
        return "InvokeDynamicInstruction{" +
                "owner=" + owner +
                ", methodNameCalled=" + methodNameCalled + ", methodDesc=" + methodDesc +
                ", objectCalledPassedAsParameter=" + objectCalled + ", parametersPassed=" + parametersPassed +
                ", label=" + label +
                ", instructionName="+ instructionName + ", instructionIndex="+ instructionIndex + "}";
    }

    public String getOwner() {
        return owner;
    }

    public String getMethodNameCalled() {
        return methodNameCalled;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    public StackValue getObjectCalled() {
        return objectCalled;
    }

    /**
     * Returns the same list the instance holds, not a copy.
     */
    public List<StackValue> getParametersPassed() {
        return parametersPassed;
    }

    public String getLabel() {
        return label;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getInstructionName() {
        return instructionName;
    }

    public int getInstructionIndex() {
        return instructionIndex;
    }
}
