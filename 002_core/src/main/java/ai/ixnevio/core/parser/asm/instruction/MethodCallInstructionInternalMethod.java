/*
 * Holds one method call instruction plus four extra pieces of data: a constructor description, a
 * flag for whether the callee is in the class under analysis, a static-call flag and an owner
 * name. The common call data is passed up to MethodCallInstruction. The parsed callee information
 * is the only mutable part: it starts out null and is attached afterwards through setParsedMethod.
 * The fingerprint is the toString text, which combines the same-class flag and the constructor
 * with the superclass text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.Parameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MethodCallInstructionInternalMethod extends MethodCallInstruction {

    private final MethodCallInstructionConstructor constructor;
    private final boolean isSameClassBeingAnalysed;
    /**
     * Not final and not set by the constructor, so it stays null until setParsedMethod runs; every
     * reader of getParsedMethod must allow for null.
     */
    private MethodInformation parsedMethod;
    private final boolean staticCall;
    private final String ownerName;

    public MethodCallInstructionInternalMethod(int index,
                                               String methodName,
                                               int lineNumber,
                                               String className,
                                               String methodSignature,
                                               MethodCallInstructionConstructor constructor,
                                               List<Parameter> parameters,
                                               boolean isSameClassBeingAnalysed,
                                               ImmutablePair<String, String> returnType,
                                               List<String> exceptions,
                                               StackValue returnValue,
                                               int stackSize,
                                               boolean staticCall,
                                               String ownerName) {
        super(index, methodName, lineNumber, className, methodSignature,parameters, returnType, exceptions, returnValue, stackSize);
        this.constructor = constructor;
        this.isSameClassBeingAnalysed = isSameClassBeingAnalysed;
        this.staticCall = staticCall;
        this.ownerName = ownerName;
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint is the toString text, so staticCall, ownerName and parsedMethod do not
        // affect it: two instructions that differ only in those fields get the same fingerprint.
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstructionInternalMethod{" +
                "isSameClassBeingAnalysed=" + isSameClassBeingAnalysed +
                ", constructor='" + (constructor != null ? constructor : "null") + "'" +
                ", super='" + super.toString() + "'" +
                "}";
    }

    public MethodCallInstructionConstructor getConstructor() {
        return constructor;
    }

    public boolean isSameClassBeingAnalysed() {
        return isSameClassBeingAnalysed;
    }

    public MethodInformation getParsedMethod() {
        return parsedMethod;
    }

    public boolean isStaticCall() {
        return staticCall;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * The only setter; it may be called any number of times, and the last call wins.
     */
    public void setParsedMethod(MethodInformation parsedMethod) {
        this.parsedMethod = parsedMethod;
    }
}
