/*
 * Represents a constructor call. On top of the base call data, it holds the variable that receives
 * the new object and the metadata of the method in which the call appears. Its evaluated list puts
 * that variable first, followed by the parameter values. As a result, getMinRealValueUpdated also
 * considers the variable.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * This class represent a call to the constructor
 */
@Getter
public class MethodCallInstructionConstructor extends MethodCallInstruction {

    private final StackValue variable; //variable of this constructor call
    /**
     * Stored and exposed by getter, but left out of toString, so the fingerprint does not reflect
     * it.
     */
    private final MethodMetadata methodMetadata; //metadata of the method where the constructor was called

    public MethodCallInstructionConstructor(int lineNumber, String label, int index, String instruction, String methodName,
                                            StackValue variable, List<MethodParameter> parameters, ImmutablePair<String, String> returnType,
                                            List<String> signatureExceptions, StackValue returnOfMethodCall, int methodAccess, MethodMetadata methodMetadata) {

        //constructor will be always stored in a variable and not in a field
        super(lineNumber, label, index, instruction, methodName, parameters, returnType, signatureExceptions, returnOfMethodCall, methodAccess);
        this.variable = variable;
        this.methodMetadata = methodMetadata;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // The copy into an ArrayList is needed because List.of is immutable; List.of also rejects
        // null, so variable must be non-null. For example, variable v and parameters p1 and p2
        // give [v, p1, p2].
        final List<StackValue> allEvaluated = new ArrayList<>(List.of(variable));
        allEvaluated.addAll(super.getListStackValueEvaluated());
        return allEvaluated;
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        // Prints only the variable plus the parent text, so methodMetadata does not affect the
        // fingerprint.
        return "MethodCallInstructionConstructor" +
                "{" +
                "variable=" + variable +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
