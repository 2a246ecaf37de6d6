/*
 * Models a store into an array element while building a method path: the array, index and item
 * become Values, the item's type is aligned with the array's type, and a Z3 expression for the
 * write at that index is registered. The resolved Values are written back onto the stack values,
 * and an item produced by invokedynamic is then dispatched as a synthesized method call.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.instruction.ArrayStoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.array.ArrayAddAtIndexExpressionCreator;

public class ArrayStoreInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        ArrayStoreInstruction arrayStoreInstruction = (ArrayStoreInstruction) instruction;
        Value arrayVariable = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(arrayStoreInstruction.getArrayVariable(),
                methodPathBuilderContext.getTargetObjectValue());
        Value itemIndexValue = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(arrayStoreInstruction.getArrayIndex(),
                methodPathBuilderContext.getTargetObjectValue());
        Value valueArrayItemSaved = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(arrayStoreInstruction.getArrayItemSaved(),
                methodPathBuilderContext.getTargetObjectValue());

        // A concrete index that still carries a uuid is copied and stripped of it, so only the
        // Value given to the expression creator loses the uuid while the shared original keeps it.
        if (itemIndexValue.isFilled() && itemIndexValue.getUuid() != null) {
            itemIndexValue = itemIndexValue.copy();
            itemIndexValue.setUuid(null);
        }

        String type = TypeUtil.arrayType(arrayVariable.getValueType());

        // A filled item stored into a primitive array takes the type that arrayType derives from
        // the array before the integer conversion helper runs, so the item carries that type
        // rather than its stack type.
        if (valueArrayItemSaved.isFilled() && TypeUtil.isBasicPrimitiveType(type)) {
            valueArrayItemSaved.setValueType(type);
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(valueArrayItemSaved);
        }

        // A null item with no type of its own borrows the array's derived type, so the expression
        // creator gets a typed operand.
        if (valueArrayItemSaved.getIxnevioType() == IxnevioType.NULL && valueArrayItemSaved.getValueType() == null) {
            valueArrayItemSaved.setValueType(type);
        }
        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        z3ContextManager.createExpression(new ArrayAddAtIndexExpressionCreator(arrayVariable,
                itemIndexValue, valueArrayItemSaved));

        // Writing the resolved Values back onto the stack values lets later instructions that read
        // the same stack entries see the retyped item and array.
        arrayStoreInstruction.getArrayItemSaved().setRealValue(valueArrayItemSaved);
        arrayStoreInstruction.getArrayVariable().setRealValue(arrayVariable);

        // Generic info is copied from the item only when the array has none and the array's type,
        // with its trailing [] removed, equals the item's type.
        if (arrayVariable.getGenericValueType() == null && isArrayClassTypeEqualsArrayItemClassType(arrayVariable.getValueType(),
                valueArrayItemSaved.getValueType())) {
            arrayVariable.setGenericValueType(valueArrayItemSaved.getGenericValueType());
        }

        methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(arrayStoreInstruction.getTryCatchBlocksSurrounding(), valueArrayItemSaved);

        // Store a invokedynamic in an array, may be a lambda expression
        if (arrayStoreInstruction.getArrayItemSaved() instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            // The context must hold the invokedynamic value before the call instruction is built
            // from it, and that instruction exists only after the util call, so dispatch comes
            // last.
            methodPathBuilderContext.setInvokeDynamicStackValue(invokeDynamicStackValue);
            InvokeDynamicHandlerUtil.createMethodCallInstructionForInvokeDynamicWithoutReturnInstruction(methodPathBuilderContext, invokeDynamicStackValue);
            InstructionHandlerFactory.handle(methodPathBuilderContext, invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction());
        }

    }

    private boolean isArrayClassTypeEqualsArrayItemClassType(String arrayValueType, String arrayItemValueType) {
        return ClassUtil.getFinalClassName(arrayValueType, "[]").equals(arrayItemValueType);
    }

}
