/*
 * Resolves a checkcast by choosing the Value that the cast result carries. An upcast or same type
 * keeps the source Value untouched, a null or downcast retypes it to the target class and flags an
 * explicit cast, and an unrelated type gets a copy plus a recorded Z3 failure. Every path ends by
 * attaching the chosen Value to the checked stack value.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.CheckCastInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

public class CheckCastInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        CheckCastInstruction checkCastInstruction = (CheckCastInstruction) instruction;
        ValueCreator valueCreator = methodPathBuilderContext.getValueCreator();
        Value value = valueCreator.createValueFromParserStackValue(checkCastInstruction.getOriginalStackValue(),
                methodPathBuilderContext.getTargetObjectValue());
        String className = checkCastInstruction.getCheckedStackValue().getClassType();
        if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(className, value.getValueType())) {
            boolean isIxnevioTypeNull = value.getIxnevioType() == IxnevioType.NULL;
            // Example: an Object value cast to String lands here; in the non-null case the shared
            // Value is retyped in place rather than copied.
            if (isIxnevioTypeNull || ClassUtil.isSecondClassInheritsFromFirstOrSame(value.getValueType(), className)) {
                value.setValueType(className);
                // A null without a uuid is copied first, so the generated uuid named after the
                // target class goes only on the cast result.
                if (isIxnevioTypeNull && value.getUuid() == null) {
                    value = value.copy();
                    value.setUuid(valueCreator.generateUuid(className));
                }
                value.setExplicitCastNeeded(true);
            } else {
                String originalValueType = value.getValueType();
                value = value.copy();
                value.setValueType(className);
                // Example: an Integer value cast to String takes this branch, and the suffix keeps
                // the copy's uuid distinct from the source's.
                value.setUuid(value.getUuid() + "checkCast");
                methodPathBuilderContext.getZ3ContextManager()
                        .markCouldNotCreateSomeExpressionCreator(
                                ExpressionCreatorFailureReasons.CHECK_CAST_EXPRESSION_FAILURE,
                                originalValueType, className);
            }
            value.setGenericValueType(null);
            value.valueUpdated();
        }

        checkCastInstruction.getCheckedStackValue().setRealValue(value);
    }
}
