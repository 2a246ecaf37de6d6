/*
 * Models a numeric negation: the operand becomes a Value, a fresh result Value is bound to the
 * instruction's result slot, and the negation is either computed at once for a concrete operand or
 * handed to the Z3 context as an expression. A non-numeric operand leaves the result without
 * content or expression.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.NEGInstruction;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.NegationExpressionCreator;

public class NEGInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        NEGInstruction negInst = (NEGInstruction) instruction;
        Value value = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(negInst.getValue(), methodPathBuilderContext.getTargetObjectValue());
        Value resultRealValue = methodPathBuilderContext.getValueCreator()
                .createNewValue(negInst.getResultValue().getClassType(), negInst.getResultValue().getGenericType());

        // Bound before the numeric check, so later instructions reading the result slot find a
        // Value on every branch.
        negInst.getResultValue().setRealValue(resultRealValue);
        //operate only on numeric values
        if (TypeUtil.isNumber(value.getValueType())) {
            // A filled operand has concrete content, so the negated number is stored directly,
            // marked fixed and given no uuid.
            if (value.isFilled()) {
                Number realValue = (Number) value.getContentValue();
                resultRealValue.setContent(createRealValue(resultRealValue.getValueType(), realValue));
                resultRealValue.setFixed(true);
                resultRealValue.setUuid(null);
            } else {
                // An unfilled operand is symbolic, so the creator relates it to the result, with
                // the floating-point flag taken from the instruction.
                methodPathBuilderContext.getZ3ContextManager()
                        .createExpression(new NegationExpressionCreator(value, negInst.isFloatingPoint(), resultRealValue));
            }
        }
    }


    /**
     * Chooses the arithmetic by the result's type name and parses through toString so any Number
     * subclass is accepted, e.g. "int" with 5 gives -5; other type names yield null.
     */
    private Content createRealValue(String valueType, Number realValue) {
        RegularContent content;
        switch (valueType) {
            case "int":
                content = RegularContent.create(Integer.parseInt(realValue.toString()) * -1);
                break;
            case "float":
                content = RegularContent.create(Float.parseFloat(realValue.toString()) * -1);
                break;
            case "long":
                content = RegularContent.create(Long.parseLong(realValue.toString()) * -1);
                break;
            case "double":
                content = RegularContent.create(Double.parseDouble(realValue.toString()) * -1);
                break;
            default:
                content = null;
                break;
        }
        return content;
    }

}
