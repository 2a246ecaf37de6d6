/*
 * Resolves the value that a getfield reads from an object other than the one being analysed, so
 * that the path carries either a concrete value or a recorded dependency.
 * handleMemberVariableAccess chooses between three sources: the owner's constructor arguments, a
 * value already recorded for the same owner and field on an earlier path instruction, or a new
 * ExternalMemberVariableAccessDependency appended to the context's path instructions. Final fields
 * go to addSetDependencyForFieldsWithSetterAndGetter instead, which builds the value from the
 * owner's suggested content or by reflection and stores it on the field stack value.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.common.util.UnknownObjectContentUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.ExternalMemberVariableAccessDependency;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import static ai.ixnevio.core.common.util.ClassWrapper.isFinalMember;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.MOCK;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.UNKNOWN;

@UtilityClass
@Slf4j
public class ExternalFieldInstructionHandlerUtil {
    /**
     * Fills in the variable's existing real value in place rather than replacing it, so anything
     * that holds that Value sees the result. When the origin is a field with a known owner, the
     * owner's value is rebuilt from the stack. Otherwise a dependency is recorded only while a
     * test class is being analysed.
     */
    public static void handleMemberVariableAccess(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction,
                                                  StackValue origin, VariableStackValue variable) {
        Value fieldValue = variable.getRealValue();
        if (origin instanceof FieldStackValue fieldStackValue && fieldStackValue.getOwnerReferenceStackValue() != null) {
            String ownerReferenceClassType = fieldStackValue.getOwnerReferenceStackValue().getClassType();
            String fieldName = fieldStackValue.getReference();
            // The owner's value is created from its stack value against the target object, and its
            // type, uuid and suggested content drive every branch below.
            Value originRealValue = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(fieldStackValue.getOwnerReferenceStackValue(), methodPathBuilderContext.getTargetObjectValue());
            // Final members skip the dependency lookup. Their value comes only from the owner's
            // content or from reflection, which the setter-and-getter method handles.
            if (isFinalMember(ownerReferenceClassType, fieldName)) {
                addSetDependencyForFieldsWithSetterAndGetter(methodPathBuilderContext, fieldStackValue, originRealValue);
                return;
            }
            // Only an owner whose value is still unknown, mocked or a plain object needs
            // resolving. For any other type the variable keeps its current value.
            if (originRealValue.getIxnevioType() != UNKNOWN && originRealValue.getIxnevioType() != MOCK && originRealValue.getIxnevioType() != OBJECT) {
                return;
            }
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(originRealValue.getValueType());
            // A field name that the owner's class does not have leaves the value untouched.
            if (!classWrapper.hasField(fieldName, true)) {
                return;
            }
            // An owner built through a constructor gives the field directly. The parameter with
            // the same name as the field supplies the value, and with no such parameter the field
            // falls back to its Java initial value, which is NULL when that default is null.
            if (originRealValue.getSuggestedContent() instanceof NewInstanceContent newInstanceContent) {
                Value valueFromConstructor = newInstanceContent.getParameters().stream()
                        .filter(pe -> fieldName.equals(pe.getName()))
                        .map(ParameterExercised::getValue)
                        .findFirst()
                        .orElse(null);
                if (valueFromConstructor != null) {
                    // The parameter's value is copied into the existing field value instead of
                    // replacing the object.
                    fieldValue.copyWithCopySuggestedListener(valueFromConstructor);
                } else {
                    Object defaultValue = TypeUtil.defaultValueOfJavaInitialization(fieldStackValue.getClassType());
                    if (defaultValue == null) {
                        fieldValue.setIxnevioType(NULL);
                    } else {
                        fieldValue.setContent(RegularContent.create(defaultValue));
                    }
                    // Marks the field value as changed after its type or content was set in place.
                    fieldValue.valueUpdated();
                }
                return;
            }

            // Searches every path instruction for an earlier dependency with the same owner uuid
            // and field name. This way, two reads of the same field on one path share one value
            // instead of creating two independent unknowns.
            Value valueOfMemberVariableReturned = methodPathBuilderContext.getPathInstructions().stream()
                    .flatMap(pathInstruction -> pathInstruction.getDependencies()
                            .stream()
                            .map(dependency -> {
                                if (dependency instanceof ExternalMemberVariableAccessDependency externalMemberVariableAccessDependency &&
                                        Objects.equals(originRealValue.getUuid(), externalMemberVariableAccessDependency.getValueOfInstanceVariable().getUuid()) &&
                                        Objects.equals(fieldName, externalMemberVariableAccessDependency.getFieldName())) {
                                    return externalMemberVariableAccessDependency.getValueOfMemberVariableReturned();
                                }
                                return null;
                            }))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
            // A match is copied into the field value. With none, a new dependency is appended, and
            // later reads of the same owner and field will find it.
            if (valueOfMemberVariableReturned != null) {
                fieldValue.copyWithCopySuggestedListener(valueOfMemberVariableReturned);
            } else {
                createAndAddExternalMemberVariableAccessDependency(methodPathBuilderContext, instruction, fieldName, originRealValue, fieldValue);
            }
        } else if (ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed() &&
                variable.getReference() != null && variable instanceof FieldStackValue variableAsField) {
            // Here the dependency uses the variable's own reference as the field name and the real
            // value of its owner stack value as the owner.
            createAndAddExternalMemberVariableAccessDependency(methodPathBuilderContext, instruction, variable.getReference(), variableAsField.getOwnerReferenceStackValue().getRealValue(), fieldValue);
        }
    }


    /**
     * Appends one path instruction at the instruction's line number and index. It carries a single
     * dependency tying together the field name, the owner value (passed as fieldStackValue) and
     * the field value, plus the try-catch blocks around the instruction, resolved through the
     * context's external-instruction id. These entries are what handleMemberVariableAccess
     * searches when it reuses a value.
     */
    private static void createAndAddExternalMemberVariableAccessDependency(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction, String fieldName, Value fieldStackValue, Value fieldValue) {
        ExternalMemberVariableAccessDependency externalMemberVariableAccessDependency =
                new ExternalMemberVariableAccessDependency(
                        false,
                        InstructionHandlerUtil.createTryCatchBlocks(
                                methodPathBuilderContext.getIdExternalInstruction(),
                                instruction.getTryCatchBlocksSurrounding()
                        ),
                        fieldName,
                        fieldStackValue,
                        fieldValue
                );
        // The source text of the line that reads the field is taken from the class information and
        // stored with the path instruction.
        String lineOfCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(methodPathBuilderContext.getClassInformation(), instruction.getLineNumber());
        methodPathBuilderContext.getPathInstructions()
                .add(new PathInstruction(instruction.getLineNumber(), instruction.getIndex(), lineOfCode, List.of(externalMemberVariableAccessDependency)));
    }


    /**
     * Resolves the value of a field read from its owner and stores it as the real value of the field stack value.
     * If the owner only exposes POJO functions and the field can be set, a new value is registered as a property of the owner.
     *
     * @param methodPathBuilderContext context of the method path being built
     * @param fieldStackValue          field read by the getfield instruction
     * @param ownerOfFieldValue        contains class name and fields of the value that is being manipulated by getfield instruction
     */
    public static void addSetDependencyForFieldsWithSetterAndGetter(MethodPathBuilderContext methodPathBuilderContext,
                                                                    FieldStackValue fieldStackValue, Value ownerOfFieldValue) {
        // Starts from a null value of the field's type. The branches below may replace or fill it,
        // and if none applies the field reads as null or as its primitive default.
        Value value = methodPathBuilderContext.getValueCreator().createNullReturnValue(fieldStackValue.getClassType(), fieldStackValue.getGenericType());
        String fieldName = fieldStackValue.getReference();
        // An unknown owner with no suggested content is given an empty UnknownObjectContent, so
        // the next check treats it like any other unknown object.
        if (ownerOfFieldValue.getSuggestedContent() == null && ownerOfFieldValue.getIxnevioType() == UNKNOWN) {
            UnknownObjectContent unknownObjectContent = new UnknownObjectContent(ownerOfFieldValue.getValueType(), new HashMap<>(), true, false);
            ownerOfFieldValue.setSuggestedContent(unknownObjectContent);
            ownerOfFieldValue.valueUpdated();
        }
        // A new value is created only for an owner limited to POJO-style functions, and only when
        // the field can be set through a setter or equivalent or a constructor argument. It is
        // stored in the owner's properties map under the field name, so the owner carries the
        // field's value.
        if (ownerOfFieldValue.getSuggestedContent() instanceof UnknownObjectContent unknownObjectContent && unknownObjectContent.isOnlyPojoFunctions()) {
            FieldProperties fieldProperties = UnknownObjectContentUtil.getExtraInfo(unknownObjectContent).getAllFields().get(fieldName);
            if (fieldProperties != null && (fieldProperties.isHasSetterOrEquivalent() || fieldProperties.isHasConstructorArgument())) {
                String genericType = fieldStackValue.getGenericType();
                // The generic type recorded for the field is used only when the read supplies none
                // and both agree on the class type. For example, a List field read without a
                // generic signature takes the recorded generic type of that List field.
                if (genericType == null && fieldProperties.getGenericType() != null && Objects.equals(fieldStackValue.getClassType(), fieldProperties.getValueType())) {
                    genericType = fieldProperties.getGenericType();
                }
                value = methodPathBuilderContext.getValueCreator().createNewValue(fieldStackValue.getClassType(), genericType);
                unknownObjectContent.getPropertiesMap().put(fieldName, value);
                ownerOfFieldValue.valueUpdated();
            }
        } else if (ownerOfFieldValue.getSuggestedContent() instanceof NewInstanceContent newInstanceContent) {
            // The matching constructor parameter's value is used as is, not copied, so the field
            // and that argument share one Value.
            Value valueFromParameter = newInstanceContent.getParameters().stream()
                    .filter(pe -> fieldName.equals(pe.getName()))
                    .map(ParameterExercised::getValue)
                    .findFirst().orElse(null);
            if (valueFromParameter != null) {
                value = valueFromParameter;
            }
        } else if (ownerOfFieldValue.getIxnevioType() == OBJECT && ownerOfFieldValue.getObjectReturnedUsingReflection() != null) {
            // A concrete object obtained through reflection has its field read from that object.
            treatOwnerObjectTypeAndWithObjectFromReflection(methodPathBuilderContext, ownerOfFieldValue, fieldName, value);
        }

        // Fields of primitive type fall back to their Java default value
        Object defaultValue = TypeUtil.defaultValueOfJavaInitialization(fieldStackValue.getClassType());
        // The ixnevio type is reset from NULL as well as the content, so the value is no longer
        // typed NULL while holding a primitive default.
        if (value.getIxnevioType() == NULL && defaultValue != null) {
            // The type is derived from the field's class, so it matches the primitive default
            // placed in the content.
            value.setIxnevioType(IxnevioType.getIxnevioType(fieldStackValue.getClassType()));
            value.setContent(RegularContent.create(defaultValue));
            value.valueUpdated();
        }
        // The field stack value always ends up holding the resolved value, even when no branch
        // applied.
        fieldStackValue.setRealValue(value);
    }

    /**
     * Reads the field by reflection from the owner's object. If that fails, it logs a warning and
     * marks in the Z3 context that expressions for this field could not be created, giving the
     * class and field name.
     */
    private static void treatOwnerObjectTypeAndWithObjectFromReflection(MethodPathBuilderContext methodPathBuilderContext,
                                                                        Value ownerOfFieldValue, String fieldName,
                                                                        Value value) {
        Object objectReturnedUsingReflection = ownerOfFieldValue.getObjectReturnedUsingReflection();
        if (!RealMethodCallerUtil.getField(ownerOfFieldValue.getValueType(), fieldName, objectReturnedUsingReflection, value)) {
            log.warn("Failed to get final field (class {}, field {}).", ownerOfFieldValue.getValueType(), fieldName);
            methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
                    ExpressionCreatorFailureReasons.GET_FINAL_FIELD_INSTRUCTION_FIELD_NOT_ACCESSIBLE,
                    ownerOfFieldValue.getValueType(),
                    fieldName
            );
        }
    }
}
