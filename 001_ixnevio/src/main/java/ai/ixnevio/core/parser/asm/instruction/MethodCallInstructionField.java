/*
 * Represents a call on a field. The field's stack value is kept beside the base call data, and it
 * is placed ahead of the parameter values in the evaluated list. That list feeds
 * getMinRealValueUpdated, and the fingerprint is the toString.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Getter
public class MethodCallInstructionField extends MethodCallInstruction {

    /**
     * Receiver value placed first in the evaluated list.
     */
    private final FieldStackValue field;

    public MethodCallInstructionField(int lineNumber, String label, int index, String instruction,
                                      String methodName, FieldStackValue field, List<MethodParameter> parameters,
                                      ImmutablePair<String, String> returnType, List<String> signatureExceptions,
                                      StackValue returnOfMethodCall, int access) {

        super(lineNumber, label, index, instruction, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall, access);
        this.field = field;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // The mutable copy lets the parameter values be appended; the field must be non-null
        // because List.of rejects null.
        final List<StackValue> allEvaluated = new ArrayList<>(List.of(field));
        allEvaluated.addAll(super.getListStackValueEvaluated());
        return allEvaluated;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // Wraps the parent toString, so the fingerprint covers the field and all inherited call
        // data.
        return "MethodCallInstructionField" +
                "{" +
                "field=" + field +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
