/*
 * Evaluates a remainder instruction. A fresh result value is bound to the instruction's result
 * slot first. When both operands are numbers with known contents, the remainder is computed
 * exactly with BigDecimal and the result is fixed. When either is unknown, a RemainderCreator is
 * handed to the SMT solver instead. Operands that are not numbers leave the fresh result
 * unconstrained.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.RemInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.RemainderCreator;

import java.math.BigDecimal;

public class RemainderInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction ins) {
        RemInstruction instruction = (RemInstruction) ins;
        Value dividendValue = methodExecutionState.getValueCreator().createValueFromParserStackValue(instruction.getDividend());
        Value divisorValue = methodExecutionState.getValueCreator().createValueFromParserStackValue(instruction.getDivisor());
        // Binding the result before branching means the result slot holds this value whether it
        // ends up concrete, solver-backed or unconstrained.
        Value valueHolder = methodExecutionState.getValueCreator().createNewValue(instruction.getResult().getClassType(),
                instruction.getResult().getGenericType());
        instruction.getResult().updateValue(valueHolder);
        if (TypeUtil.isNumber(dividendValue.getValueType()) && TypeUtil.isNumber(divisorValue.getValueType())) {
            if (dividendValue.isFilled() && divisorValue.isFilled()) {
                Number dividend = (Number) dividendValue.getContentValue();
                Number divisor = (Number) divisorValue.getContentValue();
                valueHolder.setContent(createRemainderContent(dividendValue.getValueType(), dividend, divisor));
                valueHolder.setFixed(true);
                // Fixed content with a cleared uuid marks the result as a known constant rather
                // than a symbolic value.
                valueHolder.setUuid(null);
            } else {
                methodExecutionState.getSmtSolver().addExpressionCreator(new RemainderCreator(
                        instruction.isFloatingPoint(), dividendValue, divisorValue, valueHolder
                ));
            }
        }
    }

    private Content createRemainderContent(String type, Number dividend, Number divisor) {
        // Operands go through toString into BigDecimal, so the arithmetic is exact decimal and the
        // sign follows the dividend: 7.5 % 2 gives 1.5 and -7 % 3 gives -1. A NaN or infinite
        // double has no decimal form, so this constructor throws.
        BigDecimal dividendValue = new BigDecimal(dividend.toString());
        BigDecimal divisorValue = new BigDecimal(divisor.toString());
        // A zero divisor is replaced by a tiny value instead of failing
        if (divisorValue.compareTo(BigDecimal.ZERO) == 0) {
            // For example, 5 % 0 becomes 5 % 0.0000001, which gives 0.
            divisorValue = new BigDecimal("0.0000001");
        }
        // The BigDecimal result is converted to content of the dividend's type.
        return InstructionHandlerUtil.createContentForBigDecimal(type, dividendValue.remainder(divisorValue));
    }

}
