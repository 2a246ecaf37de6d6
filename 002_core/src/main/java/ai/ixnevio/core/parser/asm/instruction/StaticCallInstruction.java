/*
 * Holds a static method call, with the class name kept here and the rest of the call data passed
 * to MethodCallInstruction. Its toString, which also serves as the fingerprint, lists the class
 * name, the method name, the parameters, the return type and the superclass text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.List;
import java.util.stream.Collectors;

import ai.ixnevio.core.parser.asm.Parameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class StaticCallInstruction extends MethodCallInstruction {

    /**
     * Kept in this class rather than handed to the superclass constructor, which receives
     * methodSignature and signature in its place.
     */
    private final String className;

    public StaticCallInstruction(int index,
                                 String methodName,
                                 int lineNumber,
                                 String methodSignature,
                                 String className,
                                 String signature,
                                 List<Parameter> parameters,
                                 ImmutablePair<String, String> returnType,
                                 StackValue returnValue,
                                 List<String> exceptions,
                                 int stackSize) {
        super(index, methodName, lineNumber, methodSignature, signature, parameters, returnType, exceptions, returnValue,stackSize);
        this.className = className;
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint is the toString text, so the class name, parameters and return type all
        // change it.
        return toString();
    }

    @Override
    public String toString() {
        return "StaticCallInstruction{" +
                "className='" + className + '\'' +
                ", methodName='" + getMethodName() + '\'' +
                ", parameters={" + getParameters().stream().map(Parameter::toString).collect(Collectors.joining(",")) + "}" +
                ", returnType='" + getReturnType() + '\'' +
                ",super='" + super.toString() + "'" +
                '}';
    }

    public String getClassName() {
        return className;
    }
}
