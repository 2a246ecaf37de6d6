/*
 * Represents a call on a local variable. The variable's stack value is kept beside the base call
 * data. In the evaluated list it comes before the parameter values, so getMinRealValueUpdated also
 * considers the variable, and the fingerprint is the toString.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Getter
public class MethodCallInstructionLocalVariable extends MethodCallInstruction {

    /**
     * Receiver of the call, always placed first in the evaluated list.
     */
    private final VariableStackValue localVariable;

    public MethodCallInstructionLocalVariable(int lineNumber, String label, int index, String instruction,
                                              String methodName, VariableStackValue localVariable, List<MethodParameter> parameters,
                                              ImmutablePair<String, String> returnType, List<String> signatureExceptions,
                                              StackValue returnOfMethodCall, int access) {

        super(lineNumber, label, index, instruction, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall, access);
        this.localVariable = localVariable;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // The mutable copy is needed because the parent list is unmodifiable; localVariable must
        // be non-null because List.of rejects null. For example, one parameter p gives
        // [localVariable, p].
        final List<StackValue> allEvaluated = new ArrayList<>(List.of(localVariable));
        allEvaluated.addAll(super.getListStackValueEvaluated());
        return allEvaluated;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // Wraps the parent toString, so the fingerprint covers the variable plus all inherited
        // call and position data.
        return "MethodCallInstructionLocalVariable" +
                "{" +
                "localVariable='" + localVariable + '\'' +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
