/*
 * Captures a method call: the called method name, its parameters, a return type pair, declared
 * exceptions, the value the call returns and an int access value. Inputs are the stack values of
 * the parameters in parameter order. The returned value is kept apart so it does not count toward
 * timing. The fingerprint is the text form, and the subclasses put one extra value in front of
 * these inputs.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public class MethodCallInstruction extends Instruction {

    private final String methodName;
    private final List<Parameter2> parameters;
    private final ImmutablePair<String, String> returnType;
    private final StackValue returnOfMethodCall;
    /**
     * In the constructor, signatureExceptions comes before returnOfMethodCall in the argument
     * list, the reverse of the field order here.
     */
    private final List<String> signatureExceptions;
    private final int access;

    public MethodCallInstruction(int lineNumber, String label, int index, String name, String methodName,
                                 List<Parameter2> parameters, ImmutablePair<String, String> returnType, List<String> signatureExceptions,
                                 StackValue returnOfMethodCall, int access) {
        super(new InstructionData(lineNumber, label, index, name));
        this.methodName = methodName;
        this.parameters = parameters;
        this.returnType = returnType;
        this.signatureExceptions = signatureExceptions;
        this.returnOfMethodCall = returnOfMethodCall;
        this.access = access;
    }

    @Override
    public List<StackValue> getInputValues() {
        // Stream.toList gives an unmodifiable list that may hold nulls, unlike List.of. The
        // subclasses copy it into an ArrayList before adding their own value.
        return parameters.stream().map(Parameter2::getParserStackValue).toList();
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstruction{" +
                "methodName='" + methodName + '\'' +
                ", parameters=" + parameters +
                ", returnType=" + returnType +
                ", signatureExceptions=" + signatureExceptions +
                ", returnOfMethodCall=" + returnOfMethodCall +
                ", access=" + access +
                ", super='" + super.toString() + "'}";
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Parameter2> getParameters() {
        return parameters;
    }

    public ImmutablePair<String, String> getReturnType() {
        return returnType;
    }

    public StackValue getReturnOfMethodCall() {
        return returnOfMethodCall;
    }

    public List<String> getSignatureExceptions() {
        return signatureExceptions;
    }

    public int getAccess() {
        return access;
    }
}
