/*
 * Applies a checkcast to the value on the stack. An upcast or a same-type cast passes the value
 * through unchanged, while a null value or a downcast is retyped in place. A cast between
 * unrelated types instead works on a copy whose uuid gains a "checkCast" suffix, and it records a
 * CHECK_CAST_EXPRESSION_FAILURE. Any retyped value loses its generic type and is flagged as
 * needing an explicit cast. The checked slot always receives the resulting value, but the original
 * slot's class type is set to the target only when no copy was made.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.CheckCastInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

public class CheckCastInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        CheckCastInstruction checkCastInstruction = (CheckCastInstruction) instruction;
        Value originalValue = state.getValueCreator().createValueFromParserStackValue(checkCastInstruction.getOriginalValue());
        String desc = checkCastInstruction.getCheckedValue().getClassType();
        ClassUtil classUtil = new ClassUtil(classLoader);
        boolean updateClassReference = true;
        if (!classUtil.isSecondClassInheritsFromFirstOrSame(desc, originalValue.getValueType())) {
            // For example, a value typed Object that is cast to String is retyped here, since
            // String inherits from Object.
            if (originalValue.getIxnevioType() == IxnevioType.NULL || classUtil.isSecondClassInheritsFromFirstOrSame(originalValue.getValueType(), desc)) {
                originalValue.setValueType(classLoader, desc);
            } else {
                // Incompatible cast: work on a separate copy and record the failure
                updateClassReference = false;
                originalValue = originalValue.copy();
                originalValue.setValueType(classLoader, desc);
                originalValue.setUuid(originalValue.getUuid() + "checkCast");
                state.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.CHECK_CAST_EXPRESSION_FAILURE, originalValue.getValueType(), desc);
            }
            originalValue.setGenericValueType(null);
            originalValue.setExplicitCastNeeded(true);
            originalValue.valueUpdated();
        }

        checkCastInstruction.getCheckedValue().updateValue(originalValue);
        if (updateClassReference) {
            checkCastInstruction.getOriginalValue().setClassType(desc);
        }
    }
}
