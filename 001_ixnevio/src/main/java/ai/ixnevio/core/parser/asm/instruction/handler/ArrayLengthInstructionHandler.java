/*
 * Handles an array-length instruction. The array operand becomes a Value, a new Value is created
 * for the length, and a Z3 ArrayLengthExpressionCreator ties the two together. Both Values are
 * written back onto their stack values so later instructions see them.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.ArrayLengthInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.array.ArrayLengthExpressionCreator;

public class ArrayLengthInstructionHandler implements InstructionHandler{

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        ArrayLengthInstruction arrayLengthInstruction = (ArrayLengthInstruction) instruction;
        Value arrayVariableValue = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(arrayLengthInstruction.getArrayVariable(), methodPathBuilderContext.getTargetObjectValue());

        arrayLengthInstruction.getArrayVariable().setRealValue(arrayVariableValue);

        StackValue returnStackValue = arrayLengthInstruction.getArrayLength();
        Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().
                createNewValue(returnStackValue.getClassType(), returnStackValue.getGenericType(), null, null, null);

        // The length inherits the array's reflection second-check flag, so a length taken from an
        // array that needs that check is marked the same way.
        valueExpectedToBeReturned.setNeedReflectionSecondCheck(arrayVariableValue.isNeedReflectionSecondCheck());


        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        z3ContextManager.createExpression(new ArrayLengthExpressionCreator(
                arrayVariableValue, valueExpectedToBeReturned
        ));

        // The length stack value now holds the same Value object that the registered expression
        // creator constrains.
        arrayLengthInstruction.getArrayLength().setRealValue(valueExpectedToBeReturned);
    }
}
