/*
 * Extends a method call with one extra stack value and a ParserMethodMetadata. The extra value
 * goes first in the input list, ahead of the parameter values from MethodCallInstruction. The
 * fingerprint puts that value before the parent's text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;

public class MethodCallInstructionConstructor extends MethodCallInstruction {

    private final StackValue variable;
    /**
     * This field is not printed by toString, so it does not change the fingerprint.
     */
    private final ParserMethodMetadata metadata;

    /**
     * The extra value comes after methodName but before parameters in the argument list.
     */
    public MethodCallInstructionConstructor(int lineNumber, String label, int index, String name, String methodName,
                                            StackValue variable, List<Parameter2> parameters, ImmutablePair<String, String> returnType,
                                            List<String> signatureExceptions, StackValue returnOfMethodCall, int access,
                                            ParserMethodMetadata metadata) {
        super(lineNumber, label, index, name, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall, access);
        this.variable = variable;
        this.metadata = metadata;
    }

    @Override
    public List<StackValue> getInputValues() {
        // For an extra value v and parameters p1 and p2, the inputs are [v, p1, p2]. v must be
        // non-null because List.of rejects nulls.
        List<StackValue> list = new ArrayList<>(List.of(variable));
        list.addAll(super.getInputValues());
        return list;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstructionConstructor{" +
                "variable=" + variable +
                ", super='" + super.toString() + "'}";
    }

    public StackValue getVariable() {
        return variable;
    }

    public ParserMethodMetadata getMetadata() {
        return metadata;
    }
}
