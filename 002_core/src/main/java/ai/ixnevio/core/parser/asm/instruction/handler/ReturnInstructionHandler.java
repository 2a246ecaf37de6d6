/*
 * Produces the return value for a value-returning return instruction and stores it with
 * setReturnValue. A parent-class field returned as null records a solver failure reason, and a
 * returned lambda is resolved first. The value is then chosen or normalized by the first matching
 * case of an ordered chain. A boolean return without concrete content becomes a recorded branch:
 * the first visit to a return site counts as true and later visits count as false. Each branch is
 * weighted, sent to the solver and reported as a branch expression. Static field snapshots taken
 * by PutFieldInstructionHandler are restored just before the value is stored.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamElementResolver;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.source.JavaSourceParser;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.Map;
import java.util.Objects;

public class ReturnInstructionHandler implements InstructionHandler {

    /**
     * Each weight is multiplied by the instruction index: a first visit at index 12 adds 1200 to
     * the path weight, and a later visit adds 120.
     */
    public static final int TRUE_BRANCH_WEIGHT = 100;
    public static final int FALSE_BRANCH_WEIGHT = 10;


    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction ins) {
        ReturnInstruction returnInstruction = (ReturnInstruction) ins;
        TypeUtil typeUtil = new TypeUtil(classLoader);
        InstructionHandlerUtil handlerUtil = new InstructionHandlerUtil(classLoader);
        StreamElementResolver streamElementResolver = new StreamElementResolver(classLoader);
        StackValue stackValue = returnInstruction.getReturnValue();
        // Matches a field of "this" that is not internal to the executing class and currently
        // holds a NULL value; it is reported under the field's reference.
        if (stackValue instanceof FieldStackValue fieldStackValue && ("this".equals(fieldStackValue.getOwnerReference())
                && !fieldStackValue.isInternal() && fieldStackValue.getValue() != null
                && fieldStackValue.getValue().getIxnevioType() == IxnevioType.NULL)) {
            methodExecutionState.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.RETURN_INSTRUCTION_FIELD_FROM_PARENT_CLASS_FAILURE,
                    fieldStackValue.getReference());
        } else if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            methodExecutionState.setFrameValue(invokeDynamicStackValue);
            streamElementResolver.invokeLambdaMethod(methodExecutionState, invokeDynamicStackValue);
        }
        Value value = stackValue.getValue();
        ValueCreator valueCreator = methodExecutionState.getValueCreator();
        // The chain is ordered and only the first matching case applies. A stack value with no
        // class type is a null constant, so it becomes a null value of the declared return type.
        if (stackValue.getClassType() == null) {
            value = valueCreator.createNullReturnValue(methodExecutionState.getMethodInformation().getReturnType(),
                    methodExecutionState.getMethodInformation().getGenericReturnType());
        } else if ("this".equals(stackValue.getReference())) {
            value = ValueCreator.createThisReturnValue(stackValue.getClassType());
        } else if (value == null) {
            value = valueCreator.createNewValue(methodExecutionState.getMethodInformation().getReturnType(),
                    methodExecutionState.getMethodInformation().getGenericReturnType());
        } else if (value.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS) {
            value.setValueType(classLoader, methodExecutionState.getMethodInformation().getReturnType());
            value.setGenericValueType(methodExecutionState.getMethodInformation().getGenericReturnType());
        } else if (value.getValueType() == null) {
            value = valueCreator.createNullReturnValue(methodExecutionState.getMethodInformation().getReturnType(),
                    methodExecutionState.getMethodInformation().getGenericReturnType());
        } else if (value.getIxnevioType() != IxnevioType.EXCEPTION) {
            if (Objects.equals(value.getValueType(), methodExecutionState.getMethodInformation().getReturnType()) ||
                    typeUtil.isCollection(methodExecutionState.getMethodInformation().getReturnType(), false)) {
                handlerUtil.adjustGenericValueType(
                        methodExecutionState.getMethodInformation().getReturnType(),
                        methodExecutionState.getMethodInformation().getGenericReturnType(),
                        value
                );
            }
            // A primitive return type overrides the value's type; for example, an int-typed value
            // returned from a method declared long becomes long.
            if (TypeUtil.isBasicPrimitiveType(methodExecutionState.getMethodInformation().getReturnType())) {
                value.setValueType(classLoader, methodExecutionState.getMethodInformation().getReturnType());
            }
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(value);
            if (value.getIxnevioType() == IxnevioType.ARRAY || value.getIxnevioType() == IxnevioType.COLLECTION) {
                value = createChangedCollectionValue(methodExecutionState, value);
            } else if ("boolean".equals(methodExecutionState.getMethodInformation().getReturnType()) && value.getContentValue() == null) {
                recordBranchExpression(classLoader, methodExecutionState, returnInstruction, value);
            }
        }
        // Snapshots must be restored before setReturnValue so the state seen after the return
        // holds the saved field values.
        restoreFieldValues(methodExecutionState, stackValue);
        methodExecutionState.setReturnValue(value);
    }

    // Before processing a return, check whether the field updated values should be restored
    private void restoreFieldValues(MethodExecutionState methodExecutionState, StackValue stackValue) {
        // Restores only in a context without a this value, when the returned field has no owner
        // reference and its class type equals the executing class. A field missing from the
        // snapshot is updated with null, because Map.get returns null for it.
        if (methodExecutionState.getThisValue() == null && stackValue instanceof FieldStackValue returnField &&
                (returnField.getOwnerReference() == null &&
                        methodExecutionState.getCompleteClassName().equals(returnField.getClassType()))) {
            Map<String, Value> storedValues = returnField.getFieldValues();
            // Restore current field values with saved values (also including the return field)
            methodExecutionState.getClassInformation().getFields().stream().filter(FieldStackValue::isOwnerThis)
                    .forEach(field -> {
                        field.updateValue(storedValues.get(field.getReference()));
                    });
        }
    }

    private void recordBranchExpression(ClassLoader classLoader, MethodExecutionState executionState,
                                        ReturnInstruction returnInstruction, Value value) {
        // The value becomes a fixed BASIC value before its content is set below.
        value.setIxnevioType(IxnevioType.BASIC);
        value.setFixed(true);
        boolean isPath = true;
        String indexDescription = returnInstruction.getIndexDescription();
        // The first time this return site's index description appears in the test case path
        // context, the return is treated as true and the site is recorded; every later visit
        // treats it as false.
        if (executionState.getTestCasePathContext().containsReturnBranch(indexDescription)) {
            isPath = false;
        } else {
            executionState.getTestCasePathContext().addReturnBranch(indexDescription);
        }
        int weight = isPath ? TRUE_BRANCH_WEIGHT : FALSE_BRANCH_WEIGHT;
        executionState.getTestCasePathContext().addPathWeight(returnInstruction.getIndex() * weight);
        // The solver and the value's own content receive the same boolean, so symbolic and
        // concrete views agree.
        executionState.getSmtSolver().addBooleanResult(value, isPath);
        value.setContent(RegularContent.create(isPath));
        value.valueUpdated();
        // When no source expression is found for the line, a label derived from the line number is
        // used, and the expression range and expression object stay null.
        SourceCodeBranchExpressionWithRange sourceExpression = InstructionHandlerSourceCodeUtil.getReturnExpressionByLineFromSourceCode(classLoader,
                executionState.getClassInformation(), returnInstruction.getLineNumber());
        String methodName = null;
        // A method name is attached only during symbolic execution, and synthetic names starting
        // with lambda$ are dropped to null.
        if (executionState.isSymbolicExecution()) {
            methodName = executionState.getMethodInformation().getName();
            if (methodName.startsWith("lambda$")) {
                methodName = null;
            }
        }
        String label = null;
        if (sourceExpression == null) {
            label = JavaSourceParser.createLineExpression(returnInstruction.getLineNumber());
        }
        executionState.addBranchExpression(new BranchExpression(
                returnInstruction.getLineNumber(),
                sourceExpression == null ? label : sourceExpression.getExpression(),
                sourceExpression == null ? null : sourceExpression.getExpressionRange(),
                isPath,
                methodName,
                sourceExpression == null ? null : sourceExpression.getExp()));

    }

    /**
     * Values that are not method parameters are returned unchanged. For parameters, a new value is
     * built from the changes the solver recorded on that collection or array, falling back to the
     * original when the builder returns null.
     */
    private Value createChangedCollectionValue(MethodExecutionState methodExecutionState, Value value) {
        if (!methodExecutionState.isParameter(value)) {
            return value;
        }
        return Objects.requireNonNullElse(methodExecutionState.getValueCreator().createNewValueForChangedCollectionOrArray(
                methodExecutionState.getMethodInformation().getReturnType(),
                methodExecutionState.getMethodInformation().getGenericReturnType(),
                methodExecutionState.getSmtSolver().getCollectionChanges(value),
                methodExecutionState.getSmtSolver()
        ), value);
    }

}
