package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.inputstream.InputStreamReadExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.inputstream.InputStreamReadNBytesExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class InputStreamExpressionCreatorUtil {

    /**
     * The receiver stream is stackValue. Only the reads that consume the stream are modelled:
     * read() and readAllBytes() take the next element of the stream's sequence, readNBytes(n) takes
     * n bytes. Every other method, and read(byte[]...) overloads, give false.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue,
                             String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value inputStreamValue = stackValue.getRealValue();
        if (("read".equals(methodName) || "readAllBytes".equals(methodName)) && parameters.isEmpty()) {
            return z3ContextManager.createExpression(new InputStreamReadExpressionCreator(inputStreamValue, valueExpectedToBeReturned));
        } else if ("readNBytes".equals(methodName) && parameters.size() == 1) {
            Value lengthValue = parameters.get(0).getParserStackValue().getRealValue();
            return z3ContextManager.createExpression(new InputStreamReadNBytesExpressionCreator(inputStreamValue, lengthValue, valueExpectedToBeReturned));
        }
        return false;
    }
}
