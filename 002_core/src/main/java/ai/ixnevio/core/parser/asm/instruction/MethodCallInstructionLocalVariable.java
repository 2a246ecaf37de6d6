/*
 * Holds a method call made on a local variable, which it keeps as a VariableStackValue next to the
 * common call data held by MethodCallInstruction. The variable is reported as the first input
 * value, ahead of the inputs from the superclass. The fingerprint is the toString text, which
 * wraps the superclass text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.ArrayList;
import java.util.List;

import ai.ixnevio.core.parser.asm.Parameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MethodCallInstructionLocalVariable extends MethodCallInstruction {

    /**
     * The variable the call is made on; it is kept apart from the parameter list so that it can be
     * listed first among the inputs.
     */
    private final VariableStackValue localVariable;

    public MethodCallInstructionLocalVariable(int index,
                                              String methodName,
                                              int lineNumber,
                                              String className,
                                              String methodSignature,
                                              VariableStackValue localVariable,
                                              List<Parameter> parameters,
                                              ImmutablePair<String, String> returnType,
                                              List<String> exceptions,
                                              StackValue returnValue,
                                              int stackSize) {
        super(index, methodName, lineNumber, className, methodSignature, parameters, returnType, exceptions, returnValue, stackSize);
        this.localVariable = localVariable;
    }

    @Override
    public List<StackValue> getInputValues() {
        // The variable goes first, so index 0 of the result is always the local variable; with two
        // inputs from the superclass, the list has three entries. List.of rejects null, so a null
        // localVariable throws NullPointerException here.
        List<StackValue> values = new ArrayList<>(List.of(localVariable));
        values.addAll(super.getInputValues());
        return values;
    }


    @Override
    public String buildFingerprint() {
        // The fingerprint is the toString text, so it changes whenever the variable's string form
        // or the superclass text changes.
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstructionLocalVariable{" +
                "localVariable='" + localVariable + "'" +
                ", super='" + super.toString() + "'" +
                "}";
    }

    public VariableStackValue getLocalVariable() {
        return localVariable;
    }
}
