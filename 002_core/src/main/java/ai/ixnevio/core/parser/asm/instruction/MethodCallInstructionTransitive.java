/*
 * Holds a method call whose receiver is an arbitrary StackValue rather than a local variable,
 * along with the common call data. The receiver is listed first among the input values, and the
 * fingerprint is the toString text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.ArrayList;
import java.util.List;

import ai.ixnevio.core.parser.asm.Parameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MethodCallInstructionTransitive extends MethodCallInstruction {

    private final StackValue variable;

    public MethodCallInstructionTransitive(int index,
                                           String methodName,
                                           int lineNumber,
                                           String methodSignature,
                                           String signature,
                                           StackValue variable,
                                           List<Parameter> parameters,
                                           ImmutablePair<String, String> methodReturnType,
                                           List<String> exceptions,
                                           StackValue returnValue,
                                           int stackSize) {
        super(index, methodName, lineNumber, methodSignature, signature, parameters, methodReturnType,exceptions, returnValue, stackSize);
        this.variable = variable;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The receiver comes before the superclass inputs; one superclass input gives a
        // two-element list. List.of throws NullPointerException when variable is null.
        List<StackValue> values = new ArrayList<>(List.of(variable));
        values.addAll(super.getInputValues());
        return values;
    }

    @Override
    public String buildFingerprint() {
        // The fingerprint reuses toString, so the receiver's string form is part of the identity.
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstructionTransitive{" +
                "variable='" + variable + "'" +
                ", super='" + super.toString() + "'" +
                "}";
    }

    public StackValue getVariable() {
        return variable;
    }
}
