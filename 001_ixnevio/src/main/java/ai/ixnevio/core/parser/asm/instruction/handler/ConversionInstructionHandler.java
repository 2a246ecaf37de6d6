/*
 * Handles a numeric conversion instruction: the source is resolved to a Value, and a new result
 * Value of the target class type is created and attached. When the source type is a number, a
 * ConversionExpressionCreator relating source and result is registered with Z3.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.ConversionInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.ConversionExpressionCreator;

public class ConversionInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        ConversionInstruction conversionInstruction = (ConversionInstruction) instruction;
        Value value = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(conversionInstruction.getValue(),
                methodPathBuilderContext.getTargetObjectValue());
        // Unlike the other handlers, this createNewValue overload also receives the source stack
        // value's class type.
        Value resultRealValue = methodPathBuilderContext.getValueCreator().createNewValue(
                conversionInstruction.getResultValue().getClassType(),
                conversionInstruction.getResultValue().getGenericType(),
                conversionInstruction.getValue().getClassType(), null, null);
        conversionInstruction.getResultValue().setRealValue(resultRealValue);
        // A non-numeric source leaves the result attached but unconstrained.
        if (TypeUtil.isNumber(value.getValueType())) {
            methodPathBuilderContext.getZ3ContextManager().createExpression(new ConversionExpressionCreator(value, resultRealValue));
        }
    }
}
