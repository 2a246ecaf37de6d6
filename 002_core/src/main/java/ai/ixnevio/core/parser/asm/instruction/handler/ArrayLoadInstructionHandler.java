/*
 * Models reading an array element. The index and the array become values, a fresh element value is
 * created, and an ArrayLoadCreator on the SMT solver links array, index and element. The element
 * is then stored into the item slot and passed to the state's exception handling together with the
 * surrounding try-catch blocks.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.ArrayLoadInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.expression.creator.array.ArrayLoadCreator;

public class ArrayLoadInstructionHandler  implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        ArrayLoadInstruction arrayLoadInstruction = (ArrayLoadInstruction) instruction;
        Value arrayIndexValue = state.getValueCreator().createValueFromParserStackValue(arrayLoadInstruction.getArrayIndex());
        Value arrayVariable = state.getValueCreator().createValueFromParserStackValue(arrayLoadInstruction.getArrayVariable());
        arrayLoadInstruction.getArrayVariable().updateValue(arrayVariable);
        StackValue arrayItem = arrayLoadInstruction.getArrayItem();
        // An index marked as an enum ordinal tags the loaded item with its own marker reference.
        if ("ordinal-returned-from-enum".equals(arrayLoadInstruction.getArrayIndex().getReference())) {
            arrayItem.setReference("index-from-array-of-ordinal-returned-from-enum");
        }
        // The element type comes from the array value's type through TypeUtil.arrayType, not from
        // the item slot's class type.
        Value resultValue = state.getValueCreator().createNewValue(TypeUtil.arrayType(arrayVariable.getValueType()), arrayItem.getGenericType(), null, null, null);
        // A filled index that has a uuid is copied with the uuid cleared, so the load constraint
        // sees a plain constant while the original index value is left untouched.
        if (arrayIndexValue.isFilled() && arrayIndexValue.getUuid() != null) {
            arrayIndexValue = arrayIndexValue.copy();
            arrayIndexValue.setUuid(null);
        }
        state.getSmtSolver().addExpressionCreator(new ArrayLoadCreator(arrayVariable, arrayIndexValue, resultValue));
        arrayLoadInstruction.getArrayItem().updateValue(resultValue);
        state.handleExceptionValue(classLoader, arrayLoadInstruction.getTryCatchBlocksSurrounding(), resultValue);
    }
}
