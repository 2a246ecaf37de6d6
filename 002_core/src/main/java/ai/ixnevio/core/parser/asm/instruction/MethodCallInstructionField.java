/*
 * Variant of a method call that also holds a FieldStackValue. That field value leads the input
 * list, followed by the parameter values from MethodCallInstruction, so it takes part in the
 * earliest-time calculation. The fingerprint puts the field before the parent's text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

public class MethodCallInstructionField extends MethodCallInstruction {

    private final FieldStackValue field;

    public MethodCallInstructionField(int lineNumber, String label, int index, String name, String methodName,
                                      FieldStackValue field, List<Parameter2> parameters, ImmutablePair<String, String> returnType,
                                      List<String> signatureExceptions, StackValue returnOfMethodCall, int access) {
        super(lineNumber, label, index, name, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall,
                access);
        this.field = field;
    }

    @Override
    public List<StackValue> getInputValues() {
        // With field f and parameters p1 and p2, the result is [f, p1, p2]. f must be non-null for
        // List.of, and the ArrayList keeps the combined list mutable.
        List<StackValue> list = new ArrayList<>(List.of(field));
        list.addAll(super.getInputValues());
        return list;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstructionField{" +
                "field=" + field +
                ", super='" + super.toString() + "'}";
    }

    public FieldStackValue getField() {
        return field;
    }
}
