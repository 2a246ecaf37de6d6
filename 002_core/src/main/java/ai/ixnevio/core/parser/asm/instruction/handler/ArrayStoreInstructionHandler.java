/*
 * Models storing into an array. The array, index and item become values, and an ArrayStoreCreator
 * on the SMT solver links them. The item and the array are written back to their slots, and the
 * item then goes to the state's exception handling with the surrounding try-catch blocks.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.ArrayStoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.array.ArrayStoreCreator;

public class ArrayStoreInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        ArrayStoreInstruction arrayStoreInstruction = (ArrayStoreInstruction) instruction;
        Value arrayVariable = state.getValueCreator().createValueFromParserStackValue(arrayStoreInstruction.getArrayRef());
        Value arrayIndexValue = state.getValueCreator().createValueFromParserStackValue(arrayStoreInstruction.getArrayIndexValue());
        Value arrayItemValue = state.getValueCreator().createValueFromParserStackValue(arrayStoreInstruction.getArrayItem());
        // As in array loads, a filled index that has a uuid is replaced by a uuid-free copy for
        // the constraint.
        if (arrayIndexValue.isFilled() && arrayIndexValue.getUuid() != null) {
            arrayIndexValue = arrayIndexValue.copy();
            arrayIndexValue.setUuid(null);
        }

        String arrayType = TypeUtil.arrayType(arrayVariable.getValueType());
        // A filled item stored into a basic primitive array is retyped to the element type and
        // then normalized by InstructionHandlerUtil, so the stored constant carries the element
        // type rather than the type it was pushed with.
        if (arrayItemValue.isFilled() && TypeUtil.isBasicPrimitiveType(arrayType)) {
            arrayItemValue.setValueType(classLoader, arrayType);
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(arrayItemValue);
        }

        state.getSmtSolver().addExpressionCreator(new ArrayStoreCreator(arrayVariable, arrayIndexValue, arrayItemValue));
        arrayStoreInstruction.getArrayItem().updateValue(arrayItemValue);
        arrayStoreInstruction.getArrayRef().updateValue(arrayVariable);
        // An array without a generic type adopts the item's generic type, but only when the item's
        // class matches the array's element class.
        if (arrayVariable.getGenericValueType() == null && isArrayOf(arrayVariable.getValueType(), arrayItemValue.getValueType())) {
            arrayVariable.setGenericValueType(arrayItemValue.getGenericValueType());
        }

        state.handleExceptionValue(classLoader, arrayStoreInstruction.getTryCatchBlocksSurrounding(), arrayItemValue);
    }

    /**
     * Compares the array class name, as reduced by ClassUtil.getFinalClassName with the "[]"
     * marker, with the element class name.
     */
    private boolean isArrayOf(String arrayClassName, String className) {
        return ClassUtil.getFinalClassName(arrayClassName, "[]").equals(className);
    }
}
