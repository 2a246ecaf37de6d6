/*
 * Handles a numeric comparison instruction by resolving both operands and attaching a fresh result
 * Value to the instruction's result stack value. When both operand types are numbers, it also
 * registers a NumberCompareExpressionCreator that links the operands to that result.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.CompareNumbersInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberCompareExpressionCreator;

public class CompareNumbersInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        CompareNumbersInstruction compareNumbersInstruction = (CompareNumbersInstruction) instruction;
        Value value1 = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(compareNumbersInstruction.getValue1(),
                methodPathBuilderContext.getTargetObjectValue());
        Value value2 = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(compareNumbersInstruction.getValue2(),
                methodPathBuilderContext.getTargetObjectValue());
        Value resultRealValue = methodPathBuilderContext.getValueCreator().createNewValue(
                compareNumbersInstruction.getResultValue().getClassType(),
                compareNumbersInstruction.getResultValue().getGenericType());
        // The result is attached before the type check, so a comparison on non-numeric operands
        // still yields a result Value, only one with no constraint tying it to the operands.
        compareNumbersInstruction.getResultValue().setRealValue(resultRealValue);
        if (TypeUtil.isNumber(value1.getValueType()) && TypeUtil.isNumber(value2.getValueType())) {
            methodPathBuilderContext.getZ3ContextManager().createExpression(new NumberCompareExpressionCreator(value1, value2, resultRealValue));
        }
    }
}
