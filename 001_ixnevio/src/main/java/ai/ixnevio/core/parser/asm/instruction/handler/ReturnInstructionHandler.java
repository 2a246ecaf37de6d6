/*
 * Turns a return instruction into the Value stored as the method's return value in the shared
 * MethodPathBuilderContext. handle first deals with two special stack values: a this-owned NULL
 * field, which is reported as a failure, and an invoke-dynamic result, which is linked to the
 * context. It then picks the returned Value from a chain of cases: a null value, the target
 * object, a fresh value, a typed null, or a value coerced to the declared return type. Boolean
 * returns are pinned to true or false, counted in the test-case path and recorded as a branch with
 * their source expression. Array or collection inputs may be swapped for a value rebuilt from the
 * solver's sequence expressions. Before the result is stored, fields saved by an earlier
 * static-field store can be written back to this-owned fields.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.source.ParsedSourceCode;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.Map;
import java.util.Objects;

public class ReturnInstructionHandler implements InstructionHandler {
    /**
     * Multipliers for the return instruction's index in addNewInstructionProcessed, so that true
     * and false returns at one index count as distinct processed instructions; for example, index
     * 7 records 700 for true and 70 for false.
     */
    public static final int DEFAULT_MULTIPLE_FOR_TRUE_CONDITION = 100;
    public static final int DEFAULT_MULTIPLE_FOR_FALSE_CONDITION = 10;

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        ReturnInstruction returnInstruction = (ReturnInstruction) instruction;

        StackValue evaluated = returnInstruction.getEvaluated();

        Value valueExpectedToBeReturned = evaluated.getRealValue();
        ValueCreator valueCreator = methodPathBuilderContext.getValueCreator();
        String returnType = methodPathBuilderContext.getMethodCalled().getReturnType();
        String genericReturnType = methodPathBuilderContext.getMethodCalled().getGenericReturnType();

        // A non-internal field owned by "this" whose value is NULL-typed only marks an
        // expression-creator failure with the field's reference; the value itself still goes
        // through the chain below.
        if (evaluated instanceof FieldStackValue fieldStackValue
                && ("this".equals(fieldStackValue.getOwnerReference()) && !fieldStackValue.isInternal() && fieldStackValue.getRealValue() != null && fieldStackValue.getRealValue().getIxnevioType() == IxnevioType.NULL)) {

            methodPathBuilderContext.getZ3ContextManager()
                    .markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.RETURN_INSTRUCTION_FIELD_FROM_PARENT_CLASS_FAILURE, fieldStackValue.getReference());

        } else if (evaluated.isInvokeDynamicStackValue()) {
            InvokeDynamicStackValue invokeDynamicStackValue = InvokeDynamicStackValue.getInvokeDynamicStackValue(evaluated);
            // The invoke-dynamic stack value is set on the context before the method-call
            // instruction is built for it.
            methodPathBuilderContext.setInvokeDynamicStackValue(invokeDynamicStackValue);

            InvokeDynamicHandlerUtil.createMethodCallInstructionForInvokeDynamic(methodPathBuilderContext, invokeDynamicStackValue);

            // The returned value becomes a fresh value of the declared return type tagged
            // PRIVATE_INNER_CLASS_OR_LAMBDA, so the matching case below sets its value and generic
            // types.
            valueExpectedToBeReturned = valueCreator.createNewValue(returnType, genericReturnType);
            valueExpectedToBeReturned.setIxnevioType(IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA);
        }

        // Only the first matching case applies, and a null class type or a "this" reference
        // overrides any value chosen above, including the one built for invoke-dynamic.
        if (evaluated.getClassType() == null) {
            valueExpectedToBeReturned = valueCreator.createNullReturnValue(returnType, genericReturnType);
        } else if ("this".equals(evaluated.getReference())) {
            valueExpectedToBeReturned = ValueCreator.createThisReturnValue(evaluated.getClassType(), methodPathBuilderContext.getTargetObjectValue());
        } else if (valueExpectedToBeReturned == null) {
            valueExpectedToBeReturned = valueCreator.createNewValue(returnType, genericReturnType);
        } else if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA) {
            valueExpectedToBeReturned.setValueType(returnType);
            valueExpectedToBeReturned.setGenericValueType(genericReturnType);
        } else if (valueExpectedToBeReturned.getValueType() == null) {
            valueExpectedToBeReturned = valueCreator.createNullReturnValue(returnType, genericReturnType);
        } else if (valueExpectedToBeReturned.getIxnevioType() != IxnevioType.EXCEPTION) {
            // Generic types are adjusted only for collection return types or when the value
            // already has exactly the return type.
            if (TypeUtil.isCollection(returnType, false) || Objects.equals(valueExpectedToBeReturned.getValueType(), returnType)) {
                InstructionHandlerUtil.adjustGenericValueType(returnType, genericReturnType, valueExpectedToBeReturned);
            }
            if (TypeUtil.isBasicPrimitiveType(returnType)) {
                InstructionHandlerUtil.adjustValueTypeIfNeeded(valueExpectedToBeReturned, returnType);
            }

            // Runs after any primitive adjustment, so it sees the value type that was just set.
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(valueExpectedToBeReturned);

            // Arrays and collections take the first path and boolean returns the second; a value
            // never takes both.
            if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.ARRAY
                    || valueExpectedToBeReturned.getIxnevioType() == IxnevioType.COLLECTION) {
                valueExpectedToBeReturned = treatCollectionBeingReturned(methodPathBuilderContext, returnType, genericReturnType, valueExpectedToBeReturned);
            } else if (Objects.equals("boolean", returnType)) {
                treatBooleanBeingReturned(methodPathBuilderContext, returnInstruction, valueExpectedToBeReturned);
            }
        }
        // Runs whichever case was chosen, before the return value is stored.
        loadFieldsFromStaticField(methodPathBuilderContext, evaluated);

        methodPathBuilderContext.setReturnValue(valueExpectedToBeReturned);
    }

    /**
     * Acts only when there is no target object and the returned value is a static field (null
     * owner reference) of the class being analysed. It copies the map saved by
     * StoreInstructionHandler.saveFieldsOfStaticField back into each this-owned field of the
     * class; a field missing from the map gets null from Map.get.
     */
    private void loadFieldsFromStaticField(MethodPathBuilderContext methodPathBuilderContext, StackValue evaluated) {
        if (methodPathBuilderContext.getTargetObjectValue() == null) {
            if (evaluated instanceof FieldStackValue fieldStackValue) {
                if (fieldStackValue.getOwnerReference() == null
                        && methodPathBuilderContext.getClassName().equals(fieldStackValue.getClassType())) {

                    Map<String, Value> fieldsSaved = fieldStackValue.getFieldsSaved();

                    methodPathBuilderContext.getClassInformation().getFields().stream().filter(FieldStackValue::isOwnerReferenceThis)
                            .forEach(field -> field.setRealValue(fieldsSaved.get(field.getReference())));
                }
            }
        }
    }

    private void treatBooleanBeingReturned(MethodPathBuilderContext methodPathBuilderContext, ReturnInstruction returnInstruction, Value valueExpectedToBeReturned) {
        boolean booleanReturned;
        // Known content is reused as it is unless a path is being recreated and the value is not
        // fixed; in that case it is only counted, and no branch is added.
        if (valueExpectedToBeReturned.getContentValue() != null
            && (!methodPathBuilderContext.getZ3ContextManager().isRecreatingPath() || valueExpectedToBeReturned.isFixed())) {
            addNewInstructionProcessed(methodPathBuilderContext, returnInstruction, valueExpectedToBeReturned.getContentValue());

            return;

        } else if (valueExpectedToBeReturned.getContentValue() == null) {
            // With no content, the value is made a fixed BASIC boolean. The first visit of this
            // return index in the test-case path yields true and registers the index, and later
            // visits yield false, so the two outcomes land on different paths.
            valueExpectedToBeReturned.setIxnevioType(IxnevioType.BASIC);
            valueExpectedToBeReturned.setFixed(true);
            booleanReturned = false;
            if (!methodPathBuilderContext.getTestCasePathContext()
                    .isIfInstructionWithGoToAlreadyAdded(returnInstruction.getIndexStr())) {
                booleanReturned = true;
                methodPathBuilderContext.getTestCasePathContext()
                        .addIfInstructionWithGoTo(returnInstruction.getIndexStr());
            }
            // The Z3 constraint ties the value to the chosen boolean before the content is set to
            // match.
            methodPathBuilderContext.getZ3ContextManager().addConstraint(valueExpectedToBeReturned, booleanReturned);
            valueExpectedToBeReturned.setContent(RegularContent.create(booleanReturned));
            valueExpectedToBeReturned.valueUpdated();
        } else {
            // Reached only while recreating a path with known, unfixed content: the content is
            // read as the outcome, and the branch is still recorded below.
            booleanReturned = Boolean.TRUE.equals(valueExpectedToBeReturned.getContentValue());
        }

        addNewInstructionProcessed(methodPathBuilderContext, returnInstruction, booleanReturned);

        // A null lookup result means no expression was found for this line; the branch then gets a
        // placeholder message and null range and expression.
        SourceCodeBranchExpressionWithRange expressionOfCode = InstructionHandlerSourceCodeUtil.getReturnExpressionByLineFromSourceCode(methodPathBuilderContext.getClassInformation(), returnInstruction.getLineNumber());

        String internalMethodName = null;
        if (methodPathBuilderContext.isInternalMethod()) {
            internalMethodName = methodPathBuilderContext.getMethodCalled().getName();
            // Synthetic lambda bodies named "lambda$…" are not reported as internal methods.
            if (internalMethodName.startsWith("lambda$")) {
                internalMethodName = null;
            }
        }

        String expressionNotDetected = null;
        if(expressionOfCode == null){
            expressionNotDetected = ParsedSourceCode.getUninterpretedBranchExpressionMessage(returnInstruction.getLineNumber());
        }

        methodPathBuilderContext.addBranch(
                new BranchExpression(
                        returnInstruction.getLineNumber(),
                        expressionOfCode == null ? expressionNotDetected: expressionOfCode.getExpression(),
                        expressionOfCode == null ? null: expressionOfCode.getExpressionRange(),
                        booleanReturned, internalMethodName, expressionOfCode == null ? null: expressionOfCode.getExp()
                ));
    }

    private void addNewInstructionProcessed(MethodPathBuilderContext methodPathBuilderContext, ReturnInstruction returnInstruction, Object booleanContentValue) {
        // Any content other than Boolean.TRUE, including null, counts as a false return.
        boolean booleanReturned = Boolean.TRUE.equals(booleanContentValue);
        int multiple = booleanReturned ? DEFAULT_MULTIPLE_FOR_TRUE_CONDITION : DEFAULT_MULTIPLE_FOR_FALSE_CONDITION;

        methodPathBuilderContext.getTestCasePathContext()
                .includeNewInstructionProcessed(returnInstruction.getIndex() * multiple);
    }

    private Value treatCollectionBeingReturned(MethodPathBuilderContext methodPathBuilderContext, String returnType, String genericReturnType, Value valueExpectedToBeReturned) {
        // Only input values are rebuilt; any other array or collection is returned unchanged.
        boolean isInput = methodPathBuilderContext.valueIsInput(valueExpectedToBeReturned);

        if (!isInput) {
            return valueExpectedToBeReturned;
        }

        Value newValueForChangedCollectionOrArray = methodPathBuilderContext.getValueCreator()
                .createNewValueForChangedCollectionOrArray(returnType, genericReturnType,
                        methodPathBuilderContext.getZ3ContextManager().getSequenceValueExpressions(valueExpectedToBeReturned),
                        methodPathBuilderContext.getZ3ContextManager());

        // Falls back to the original value when the creator returns null.
        return Objects.requireNonNullElse(newValueForChangedCollectionOrArray, valueExpectedToBeReturned);
    }
}
