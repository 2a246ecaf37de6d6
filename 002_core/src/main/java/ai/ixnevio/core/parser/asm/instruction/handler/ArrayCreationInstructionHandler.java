/*
 * Handles array creation. The element count becomes a value and is written back to its stack slot.
 * A new value typed after the array variable then gets suggested array content, which
 * InstructionHandlerUtil builds from that count, and is stored into the array slot.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.ArrayNewInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;

public class ArrayCreationInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        ArrayNewInstruction arrayNewInstruction = (ArrayNewInstruction) instruction;
        InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
        Value numberOfElementsValue = state.getValueCreator().createValueFromParserStackValue(arrayNewInstruction.getNumberOfElements());
        arrayNewInstruction.getNumberOfElements().updateValue(numberOfElementsValue);
        Value createdArrayValue = state.getValueCreator().createNewValue(arrayNewInstruction.getArrayVariable().getClassType(), arrayNewInstruction.getArrayVariable().getGenericType());
        // The count is passed as a Value, filled or not, together with the array's class type, and
        // the result is only suggested rather than set.
        createdArrayValue.setSuggestedContent(instructionHandlerUtil.createArrayContent(numberOfElementsValue, arrayNewInstruction.getArrayVariable().getClassType()));
        arrayNewInstruction.getArrayVariable().updateValue(createdArrayValue);
    }
}
