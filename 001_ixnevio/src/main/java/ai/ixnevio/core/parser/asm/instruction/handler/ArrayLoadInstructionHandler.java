package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.ArrayLoadInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.array.ArrayGetAtIndexExpressionCreator;

/**
 * The loaded item is a new value tied to the array and index values by a z3 get-at-index
 * expression.
 */
public class ArrayLoadInstructionHandler implements InstructionHandler {


    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        //index start from zero in java to access array
        ArrayLoadInstruction arrayLoadInstruction = (ArrayLoadInstruction) instruction;
        Value itemIndexValue = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(arrayLoadInstruction.getArrayIndex(), methodPathBuilderContext.getTargetObjectValue());
        Value arrayVariableValue = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(arrayLoadInstruction.getArrayVariable(), methodPathBuilderContext.getTargetObjectValue());

        arrayLoadInstruction.getArrayVariable().setRealValue(arrayVariableValue);

        StackValue returnStackValue = arrayLoadInstruction.getArrayItemReturned();

        // An index tagged as an enum ordinal also tags the loaded item, so the tag follows the
        // lookup result.
        if ("ordinal-returned-from-enum".equals(arrayLoadInstruction.getArrayIndex().getReference()) ) {
            returnStackValue.setReference("index-from-array-of-ordinal-returned-from-enum");
        }


        // The element type comes from the array value's type, while the generic type comes from
        // the stack value.
        Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator()
                .createNewValue(TypeUtil.arrayType(arrayVariableValue.getValueType()),
                        returnStackValue.getGenericType(), null, null, null);

        // a filled index value is copied without its uuid so the original value is left untouched
        if (itemIndexValue.isFilled() && itemIndexValue.getUuid() != null) {
            itemIndexValue = itemIndexValue.copy();//avoid that item value will be considered as not filled by z3 and we understand that filled now by itemIndexValue.isFilled
            itemIndexValue.setUuid(null); //avoid to create uuid in expression creator to z3 and not concerned filled as for the original value in valueStore (only in executionPath)
        }


        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        z3ContextManager.createExpression(new ArrayGetAtIndexExpressionCreator(
                arrayVariableValue, itemIndexValue, valueExpectedToBeReturned
        ));
        arrayLoadInstruction.getArrayItemReturned().setRealValue(valueExpectedToBeReturned);

        // This runs last, after the item value is attached, and receives the surrounding try-catch
        // blocks together with that value.
        methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(arrayLoadInstruction.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
    }
}
