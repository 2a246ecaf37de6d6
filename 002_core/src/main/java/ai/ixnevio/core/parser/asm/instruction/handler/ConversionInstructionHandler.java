/*
 * Handles primitive conversion instructions. A filled numeric source is converted with Number's
 * narrowing and widening methods and stored as a fixed constant of the result type. An unfilled
 * numeric source is tied to the result by an EqualityCreator on the SMT solver. Any non-numeric
 * source, and a filled source whose result type has no case here, leave the result empty.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.ConversionInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.EqualityCreator;

public class ConversionInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        ConversionInstruction conversionInstruction = (ConversionInstruction) instruction;
        Value value = state.getValueCreator().createValueFromParserStackValue(conversionInstruction.getValue());
        Value result = state.getValueCreator().createNewValue(conversionInstruction.getResultValue().getClassType(), conversionInstruction.getResultValue().getGenericType(), conversionInstruction.getValue().getClassType(), null, null);
        conversionInstruction.getResultValue().updateValue(result);
        if (TypeUtil.isNumber(value.getValueType())) {
            if (value.isFilled()) {
                Number contentValue = (Number) value.getContentValue();
                var content = createContentForType(result.getValueType(), contentValue);
                if (content != null) {
                    result.setContent(content);
                    result.setFixed(true);
                    result.setUuid(null);
                }
            } else {
                state.getSmtSolver().addExpressionCreator(new EqualityCreator(value, result));
            }
        }
    }

    private Content createContentForType(String type, Number contentValue) {
        return switch (type) {
        case "byte" -> RegularContent.create(contentValue.byteValue());
        // A char result is the low 16 bits as an unsigned int: 65601 becomes 65, and -1 becomes
        // 65535.
        case "char" -> RegularContent.create((int) (char) contentValue.intValue());
        // Integer narrowing truncates like a Java cast: a float 3.9 gives 3, and a long 4294967301
        // gives 5.
        case "int" -> RegularContent.create(contentValue.intValue());
        case "float" -> RegularContent.create(contentValue.floatValue());
        case "long" -> RegularContent.create(contentValue.longValue());
        case "double" -> RegularContent.create(contentValue.doubleValue());
        case "short" -> RegularContent.create(contentValue.shortValue());
        // Types such as boolean have no case and yield null, which the caller treats as no
        // folding.
        default -> null;
        };
    }
}
