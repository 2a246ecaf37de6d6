/*
 * Models a method call that carries one extra stack value, variable, on top of everything the base
 * method-call instruction records. The operand list puts variable first, followed by the base
 * class's evaluated values. Equality covers variable plus the inherited fields. The fingerprint is
 * the toString text, so any edit to toString changes fingerprints.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

@EqualsAndHashCode(callSuper = true)
@Getter
public class MethodCallInstructionTransitive extends MethodCallInstruction {

    private final StackValue variable;

    public MethodCallInstructionTransitive(int lineNumber, String label, int index, String instruction, String methodName, StackValue variable, List<MethodParameter> parameters,
                                           ImmutablePair<String, String> returnType, List<String> signatureExceptions, StackValue returnOfMethodCall, int access) {
        super(lineNumber, label, index, instruction, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall, access);
        this.variable = variable;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // List.of rejects null, so variable must be non-null or this throws NullPointerException.
        // Copying into an ArrayList is what allows the base values to be appended.
        List<StackValue> allEvaluated = new ArrayList<>(
                List.of(variable)
        );

        allEvaluated.addAll(super.getListStackValueEvaluated());

        return allEvaluated;
    }

    @Override
    public String buildFingerprint() {
        return this.toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstructionTransitive{" +
                "variable='" + variable +
                "', super='" + super.toString() +
                "'}";
    }
}
