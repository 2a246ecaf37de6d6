/*
 * Handles an integer increment of a local variable. The variable gets a fresh value of the same
 * value type and generic type, and the old value is kept as the operand. A filled old value gives
 * a fixed sum; an unfilled one gets an IncrementExpressionCreator linking old and new values
 * through the increment.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.IIncInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.IncrementExpressionCreator;

public class IIncInstructionHandler implements InstructionHandler{
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        // A filled value is incremented directly; otherwise the increment is left to z3
        IIncInstruction iIncInstruction = (IIncInstruction) instruction;
        Value realValueValue = iIncInstruction.getVariable().getRealValue();
        Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(realValueValue.getValueType(), realValueValue.getGenericValueType());
        // The swap happens before either branch, so realValueValue still holds the pre-increment
        // value that both the sum and the expression creator need.
        iIncInstruction.getVariable().setRealValue(valueExpectedToBeReturned);
        if (realValueValue.isFilled()) {
            // The content is cast to Integer; for example, content 5 with increment -1 gives fixed
            // content 4.
            Integer realValueInteger = (Integer) realValueValue.getContentValue();
            // A filled value with null content leaves the new value empty, and no expression is
            // created for it.
            if (realValueInteger != null) {
                valueExpectedToBeReturned.setContent(RegularContent.create(realValueInteger + iIncInstruction.getIncrement()));
                valueExpectedToBeReturned.setFixed(true);
            }
        } else {
            methodPathBuilderContext.getZ3ContextManager().createExpression(new IncrementExpressionCreator(realValueValue, valueExpectedToBeReturned, iIncInstruction.getIncrement()));
        }

    }
}
