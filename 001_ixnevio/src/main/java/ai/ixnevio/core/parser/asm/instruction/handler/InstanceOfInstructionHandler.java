/*
 * Handles a type test by binding a fresh boolean as the instruction's result. It then adds a
 * solver expression that ties this result to whether the tested value has the named class.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.InstanceOfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.InstanceOfExpressionCreator;

public class InstanceOfInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        InstanceOfInstruction instanceOfInstruction = (InstanceOfInstruction)instruction;
        // Builds the tested value from its stack entry, using the target object for a reference to
        // this.
        Value value = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(
                        instanceOfInstruction.getValue(), methodPathBuilderContext.getTargetObjectValue());
        Value resultRealValue = methodPathBuilderContext.getValueCreator().createNewValue("boolean");
        // The result is stored on the result stack entry, so later instructions, such as an if on
        // it, read this same boolean.
        instanceOfInstruction.getResultValue().setRealValue(resultRealValue);
        // The result is left unfilled and is decided through the constraint, not evaluated here.
        methodPathBuilderContext.getZ3ContextManager().createExpression(
                new InstanceOfExpressionCreator(value, instanceOfInstruction.getClassName(), resultRealValue)
        );
    }
}
