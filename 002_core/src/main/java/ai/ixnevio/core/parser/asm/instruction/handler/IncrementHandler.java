/*
 * Applies an integer increment to a local variable by giving it a new value derived from the old
 * one.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.IIncInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.AddIntConstantCreator;

public class IncrementHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        IIncInstruction iIncInstruction = (IIncInstruction) instruction;
        Value oldValue = iIncInstruction.getVariable().getValue();
        Value newValue = methodExecutionState.getValueCreator().createNewValue(
                oldValue.getValueType(),
                oldValue.getGenericValueType()
        );
        // The variable holds the new value before it is filled or constrained, while oldValue
        // stays referenced by the solver constraint.
        iIncInstruction.getVariable().updateValue(newValue);
        // A filled old value is computed concretely: content 5 with increment 3 gives fixed
        // content 8. The (int) cast needs Integer content.
        if (oldValue.isFilled()) {
            newValue.setContent(RegularContent.create((int) oldValue.getContentValue() + iIncInstruction.getIncrement()));
            newValue.setFixed(true);
        } else {
            // An unfilled old value instead gives the solver an AddIntConstantCreator that links
            // the old value, the new value and the increment.
            methodExecutionState.getSmtSolver().addExpressionCreator(
                    new AddIntConstantCreator(oldValue, newValue, iIncInstruction.getIncrement()
                    )
            );
        }

    }
}
