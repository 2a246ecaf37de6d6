/*
 * Represents a call to a method whose code may itself be analysed. It carries an optional
 * constructor call, flags for same-class and inherited targets, the owning class name, and a
 * method description set after construction. Lombok @Data adds getters and a setter for the one
 * non-final field. @EqualsAndHashCode(callSuper = true) compares these fields on top of the base
 * Instruction fields. The evaluated list is inherited, so it holds only the parameter values.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Data
@EqualsAndHashCode(callSuper = true)
public class MethodCallInstructionInternalMethod extends MethodCallInstruction {

    /**
     * May be null; toString then prints the text null for it.
     */
    private final MethodCallInstructionConstructor constructor;
    private final boolean isSameClassBeingAnalysed; //true if the method is from the class being analysed
    /**
     * Not set by the constructor, so it is null until its setter runs; because it is part of
     * equals/hashCode, setting it changes the hash.
     */
    private MethodInformation internalMethodCalled; //method called covered full code analysis
    private final boolean isInheritedMethodCalled;
    private final String className;

    public MethodCallInstructionInternalMethod(final int lineNumber, final String label, final int index, final String instruction,
                                               final String methodName, final MethodCallInstructionConstructor constructor,
                                               final List<MethodParameter> parameters, final boolean isSameClassBeingAnalysed,
                                               final ImmutablePair<String, String> returnType, final List<String> signatureExceptions,
                                               final StackValue returnOfMethodCall, final int access, final boolean isInheritedMethodCalled,
                                               final String className) {

        super(lineNumber, label, index, instruction, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall, access);
        this.constructor = constructor;
        this.isSameClassBeingAnalysed = isSameClassBeingAnalysed;
        this.isInheritedMethodCalled = isInheritedMethodCalled;
        this.className = className;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // internalMethodCalled, className and isInheritedMethodCalled are not printed, so the
        // fingerprint can match for calls that equals tells apart.
        return "MethodCallInstructionInternalMethod" +
                "{" +
                "isSameClassBeingAnalysed=" + isSameClassBeingAnalysed +
                ", constructor='" + (constructor != null ? constructor : "null") + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }

}
