/*
 * Models a remainder instruction: both operands become Values, a new result Value is bound to the
 * result slot, and when both are numeric the remainder is either computed from concrete contents
 * or expressed through the Z3 context. If either operand is non-numeric the result is left without
 * content or expression.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.REMInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.RemainderExpressionCreator;

import java.math.BigDecimal;

//TODO: only numeric is implemented to be honest...
public class REMInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        REMInstruction remInst = (REMInstruction) instruction;
        Value value1 = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(remInst.getValue1(), methodPathBuilderContext.getTargetObjectValue());
        Value value2 = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(remInst.getValue2(), methodPathBuilderContext.getTargetObjectValue());
        Value resultRealValue = methodPathBuilderContext.getValueCreator()
                .createNewValue(remInst.getResultValue().getClassType(), remInst.getResultValue().getGenericType());
        // Bound first so the result slot holds a Value whatever branch follows.
        remInst.getResultValue().setRealValue(resultRealValue);

        if (TypeUtil.isNumber(value1.getValueType()) && TypeUtil.isNumber(value2.getValueType())) {
            // Both operands must be concrete for direct computation; otherwise a
            // RemainderExpressionCreator relates value1, value2 and the result, using the
            // instruction's floating-point flag.
            if (value1.isFilled() && value2.isFilled()) {
                Number realValue1 = (Number) value1.getContentValue();
                Number realValue2 = (Number) value2.getContentValue();

                // The content's type follows value1, and the result is marked fixed with its uuid
                // cleared.
                resultRealValue.setContent(createRealValue(value1.getValueType(), realValue1, realValue2));
                resultRealValue.setFixed(true);
                resultRealValue.setUuid(null);
            } else {
                methodPathBuilderContext.getZ3ContextManager().createExpression(new RemainderExpressionCreator(
                        remInst.isFloatingPoint(), value1, value2, resultRealValue));
            }
        }
    }

    /**
     * BigDecimal built from each number's string form lets integers and floats share one path;
     * remainder keeps the dividend's sign, e.g. 7 and 3 give 1, -7 and 3 give -1.
     */
    private Content createRealValue(String valueType, Number realValue1, Number realValue2) {
        BigDecimal bigDecimalValue1 = new BigDecimal(realValue1.toString());
        BigDecimal bigDecimalValue2 = new BigDecimal(realValue2.toString());
        // divide by zero error, so just say divide by very small number
        if (bigDecimalValue2.compareTo(BigDecimal.ZERO) == 0) {
            // A zero divisor is swapped for this small one, so 7 and 0 give 0 instead of an
            // ArithmeticException.
            bigDecimalValue2 = new BigDecimal("0.0000001");
        }

        BigDecimal bigDecimalResult = bigDecimalValue1.remainder(bigDecimalValue2);
        // Conversion back to the named primitive type is left to InstructionHandlerUtil.
        return InstructionHandlerUtil.createContentForBigDecimal(valueType, bigDecimalResult);
    }

}
