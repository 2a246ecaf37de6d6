/*
 * Resolves a field read through another object, bound to one class loader. It acts only when the
 * accessed stack value is a field with an owner. A final field records an
 * EXTERNAL_FIELD_FINAL_MEMBER_ACCESS failure reason and stops there. An owner whose value is
 * UNKNOWN or MOCK, and whose class has the field, is linked to the read value by reusing an
 * earlier recorded access or by recording a new dependency. Owners of any other kind are left
 * alone.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.ExternalMemberVariableAccessDependency;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.List;
import java.util.Objects;

public class ExternalFieldAccessResolver {
    /**
     * This class loader is used for every lookup the resolver makes, including the final-member
     * check, the field check and the source-line lookup.
     */
    private final ClassLoader classLoader;

    public ExternalFieldAccessResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void resolveExternalFieldAccess(MethodExecutionState state, Instruction instruction, StackValue leftSideValue, Value rightSideValue) {
        if (leftSideValue instanceof FieldStackValue leftSideFieldValue && leftSideFieldValue.getOwnerValue() != null) {
            String originalClassName = leftSideFieldValue.getOwnerValue().getClassType();
            // The final check uses the owner stack value's class type, read before the owner is
            // turned into a value.
            if (ClassWrapper.isFinalMember(classLoader, originalClassName, leftSideFieldValue.getReference())) {
                state.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.EXTERNAL_FIELD_FINAL_MEMBER_ACCESS, leftSideFieldValue.getReference(), instruction.getLineNumber());
                return;
            }

            Value leftSideValueOfObject = state.getValueCreator().createValueFromParserStackValue(leftSideFieldValue.getOwnerValue());
            if (leftSideValueOfObject.getIxnevioType() == IxnevioType.UNKNOWN || leftSideValueOfObject.getIxnevioType() == IxnevioType.MOCK) {
                ClassWrapper classWrapperOfValue = ClassWrapperCache.getClassWrapper(classLoader, leftSideValueOfObject.getValueType());
                // A field that the owner's class does not have is skipped without a failure reason
                // or a dependency.
                if (!classWrapperOfValue.hasField(leftSideFieldValue.getReference(), true)) {
                    return;
                }
                // Reuse the value of an earlier access to the same field of the same object
                Value returnedValue = (Value) state.getPathInstructions().stream().flatMap(pathInstruction ->
                        pathInstruction.getDependencies().stream().map(pathDependency -> {
                            // A match needs both the owner's uuid and the field name to be equal,
                            // and the first match in path order wins.
                            if (pathDependency instanceof ExternalMemberVariableAccessDependency memberInnerDependency && (
                                    Objects.equals(leftSideValueOfObject.getUuid(), memberInnerDependency.getValueOfInstanceVariable().getUuid())
                                            && Objects.equals(leftSideFieldValue.getReference(), memberInnerDependency.getFieldName()))) {
                                return memberInnerDependency.getValueOfMemberVariableReturned();
                            }

                            return null;
                        })).filter(Objects::nonNull).findFirst().orElse(null);
                if (returnedValue != null) {
                    // The read value is filled from the earlier value with
                    // copyWithCopySuggestedListener, so a second read of the field reuses the
                    // first read's value instead of adding another dependency.
                    rightSideValue.copyWithCopySuggestedListener(classLoader, returnedValue);
                } else {
                    // The new dependency holds the owner value, the field name and the read value,
                    // plus try-catch blocks built from the state's external instruction id and the
                    // blocks around this instruction, so later reads can find it.
                    ExternalMemberVariableAccessDependency externalMemberVariableAccessDependency = new ExternalMemberVariableAccessDependency(false,
                            InstructionHandlerUtil.createTryCatchBlocks(state.getIdExternalInstruction(), instruction.getTryCatchBlocksSurrounding()),
                            leftSideFieldValue.getReference(), leftSideValueOfObject, rightSideValue);
                    // The path instruction also keeps the source line text at the instruction's
                    // line number, along with the instruction index.
                    String sourceCodeLine = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(classLoader, state.getClassInformation(), instruction.getLineNumber());
                    state.getPathInstructions().add(new PathInstruction(instruction.getLineNumber(), instruction.getIndex(), sourceCodeLine,
                            List.of(externalMemberVariableAccessDependency)));
                }
            }
        }
    }
}
