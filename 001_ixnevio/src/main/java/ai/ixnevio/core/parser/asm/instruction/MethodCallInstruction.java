/*
 * Base for calls to a method: it stores the called name, the parameters with their stack values,
 * the return type pair, the return stack value, the declared exceptions and the access value, all
 * set once. getListStackValueEvaluated maps the parameters to their stack values, and the
 * subclasses with a receiver put that receiver in front of this list. The class adds no equals of
 * its own, so it inherits the base equals, which compares only the Instruction fields. For
 * example, two calls at the same label, index, name and line with different methodName compare
 * equal.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;

/*
Represent a call to a method
 */
@Getter
public class MethodCallInstruction extends Instruction {

    private final String methodName; //name of the method called
    private final List<MethodParameter> parameters; //parameters used in the call and their types
    private final ImmutablePair<String,String> returnType; //the return type
    private final StackValue returnOfMethodCall; //stack value of the return of the method call if present
    private final List<String> signatureExceptions; //exceptions from the signature of the method invoked
    private final int access;

    public MethodCallInstruction(int lineNumber, String label, int index, String instruction, String methodName,
                                 List<MethodParameter> parameters, ImmutablePair<String,String> returnType,
                                 List<String> signatureExceptions, StackValue returnOfMethodCall, int access) {

        // The four position arguments are wrapped into an InstructionInfo so the base fields are
        // filled before the call data.
        super(new InstructionInfo(lineNumber,label,index,instruction));
        this.methodName = methodName;
        this.parameters = parameters;
        this.returnType = returnType;
        this.signatureExceptions = signatureExceptions;
        this.returnOfMethodCall = returnOfMethodCall;
        this.access = access;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // Order follows the parameter list, so two parameters give two values and none gives an
        // empty list; Stream.toList is unmodifiable, so subclasses copy it before adding.
        return this.parameters.stream().map(MethodParameter::getParserStackValue).toList();
    }

    @Override
    public String buildFingerprint() {
        return toString();
    }

    @Override
    public String toString() {
        return "MethodCallInstruction" +
                "{" +
                "methodName='" + methodName + '\'' +
                ", parameters=" + parameters +
                ", returnType=" + returnType +
                ", signatureExceptions=" + signatureExceptions +
                ", returnOfMethodCall=" + returnOfMethodCall +
                ", access=" + access +
                ", super='" + super.toString() + '\'' +
                '}';
    }
}
