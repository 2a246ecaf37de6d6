/*
 * Handles an instanceof check by binding a fresh boolean to the instruction's result stack value
 * and adding an assertion that links the operand, the class name and that boolean. The outcome is
 * not computed here; it comes from the SMT solver.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.InstanceOfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.ValueAssertionCreator;

public class InstanceOfHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        InstanceOfInstruction instanceOf = (InstanceOfInstruction) instruction;
        Value value = state.getValueCreator().createValueFromParserStackValue(instanceOf.getValue());
        Value resultValue = state.getValueCreator().createNewValue("boolean");
        // The result is stored before the assertion is added, so later instructions reading the
        // result stack value get this same boolean object.
        instanceOf.getResultValue().updateValue(resultValue);
        state.getSmtSolver().addExpression(new ValueAssertionCreator(value, instanceOf.getClassName(), resultValue));
    }
}
