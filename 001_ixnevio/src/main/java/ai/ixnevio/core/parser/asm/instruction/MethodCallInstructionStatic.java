package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * This class represent a call to a Static method.
 * The class where the method is defined can be in other jar file or in the class
 * that is being analyzed
 */
@Getter
public class MethodCallInstructionStatic extends MethodCallInstruction {

    //package and class name where the class where the method belongs. Package separated by /
    private final String className;

    /**
     * returnOfMethodCall comes before signatureExceptions here, the reverse of the parent
     * constructor. The super call swaps them back.
     */
    public MethodCallInstructionStatic(int lineNumber, String label, int index, String instruction,
                                       String className, String methodName, List<MethodParameter> parameters,
                                       ImmutablePair<String, String> returnType, StackValue returnOfMethodCall,
                                       List<String> signatureExceptions, int access){

        // getListStackValueEvaluated is not overridden, so only the parameters are evaluated.
        super(lineNumber,label,index,instruction,methodName,parameters,returnType,signatureExceptions,returnOfMethodCall, access);
        this.className = className;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // The prefix differs from the class name, and the fingerprint uses it. Methodname,
        // parameters and return type appear again inside the super text.
        return "StaticCallInstruction" +
                "{" +
                "className='" + className + '\'' +
                ", methodName='" + getMethodName() + '\'' +
                ", parameters={" + getParameters().stream().map(MethodParameter::toString).collect(Collectors.joining(",")) + '}' +
                ", returnType='" + getReturnType() + '\'' +
                ",super='" + super.toString() + '\'' +
                '}';
    }
}
