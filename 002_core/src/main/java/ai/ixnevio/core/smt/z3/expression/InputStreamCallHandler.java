/*
 * Turns InputStream reads into solver constraints by argument count: read() and readAllBytes()
 * share one creator, and readNBytes(len) passes the length to another. Any other name or count
 * returns false, and each matched call returns the creator's result.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.inputstream.InputStreamReadExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.inputstream.InputStreamReadNBytesExpressionCreator;

import java.util.List;

public final class InputStreamCallHandler {

    private InputStreamCallHandler() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static boolean handleInstanceCall(Z3Solver solver, StackValue instance, String methodName,
                                      List<Parameter2> parameters, Value returnValue) {
        // The receiving stream's value, passed to whichever creator matches.
        Value stream = instance.getValue();
        return switch (parameters.size()) {
            case 0 -> handleNoArgRead(solver, methodName, returnValue, stream);
            case 1 -> handleReadNBytes(solver, methodName, returnValue, stream, parameters);
            default -> false;
        };
    }

    private static boolean handleNoArgRead(Z3Solver solver, String methodName, Value returnValue, Value stream) {
        if (methodName.equals("read") || methodName.equals("readAllBytes")) {
            return solver.applyCreator(new InputStreamReadExpressionCreator(stream, returnValue));
        }
        return false;
    }

    private static boolean handleReadNBytes(Z3Solver solver, String methodName, Value returnValue, Value stream,
                                            List<Parameter2> parameters) {
        // Read for every one-argument call before the name is checked; only readNBytes uses it, so
        // a one-argument read(byte[]) returns false.
        Value length = parameters.get(0).getParserStackValue().getValue();
        if (methodName.equals("readNBytes")) {
            return solver.applyCreator(new InputStreamReadNBytesExpressionCreator(stream, length, returnValue));
        }
        return false;
    }

}
