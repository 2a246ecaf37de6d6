/*
 * Handles a method call whose receiver is a local variable during path analysis. It first makes
 * sure the receiver has a value and a type, then builds a value for the call's result. A POJO
 * handler gets first claim on object or unknown receivers. If the call falls through, the result
 * may become an object whose suggested content records the call, and stream, String.hashCode and
 * enum ordinal results get reference tags. A call expression is then built. Unless the call is
 * skipped, a LocalVariableCallDependency is appended as a path instruction, and both of those
 * exits end with exception handling for the surrounding try/catch blocks.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.smt.z3.expression.CallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;

import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Holds no state: every helper is built inside handle from the given class loader, so each call is
 * independent of the ones before it.
 */
public class LocalVariableCallInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        // The instruction must be a MethodCallInstructionLocalVariable; any other kind fails this
        // cast with a ClassCastException.
        MethodCallInstructionLocalVariable methodCallInstruction = (MethodCallInstructionLocalVariable) instruction;
        PojoInstructionHandler pojoInstructionHandler = new PojoInstructionHandler(classLoader);
        InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
        FunctionsToSkipUtil functionsToSkipUtil = new FunctionsToSkipUtil(classLoader);
        CallExpressionCreator callExpressionCreator = new CallExpressionCreator(classLoader);

        VariableStackValue variableStackValue = methodCallInstruction.getLocalVariable();
        String localVariableType = variableStackValue.getClassType();
        String methodName = methodCallInstruction.getMethodName();
        // The source line may be null. It is used only for the switch check below and as the text
        // stored on the recorded path instruction.
        String lineSource = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(classLoader, methodExecutionState.getClassInformation(), instruction.getLineNumber());

        Value calleeValue;
        // A local that has no value yet gets a fresh one, written back into the variable so later
        // reads of the same local see the same receiver.
        if (variableStackValue.getValue() == null) {
            calleeValue = methodExecutionState.getValueCreator().createNewValue(variableStackValue.getClassType(), variableStackValue.getGenericType());
            variableStackValue.updateValue(calleeValue);
        } else {
            calleeValue = variableStackValue.getValue();
        }
        // A receiver value without a type takes the variable's declared class type.
        if (calleeValue.getValueType() == null) {
            calleeValue.setValueType(classLoader, variableStackValue.getClassType());
        }

        String collectionUuid = InstructionHandlerUtil.getCollectionUuid(calleeValue);
        StackValue returnOfMethodCall = methodCallInstruction.getReturnOfMethodCall();
        // The left element is used as the return type and the right as its generic type, both here
        // and in the recorded MethodCallInfo.
        ImmutablePair<String, String> adjustedReturnAndGeneric = instructionHandlerUtil.adjustReturnAndGenericIfNecessary(calleeValue, returnOfMethodCall, methodName);
        Value returnValue;
        // String.equals on a source line starting with "switch" or "return switch" gets the
        // three-argument createNewValue with 1. Every other call, including one whose source line
        // could not be found, uses the five-argument form carrying the receiver's collection UUID.
        if (lineSource == null || !((lineSource.startsWith("switch") || lineSource.startsWith("return switch")) && localVariableType.equals("java.lang.String")
                && methodName.equals("equals"))) {
            returnValue = methodExecutionState.getValueCreator().createNewValue(adjustedReturnAndGeneric.getLeft(), adjustedReturnAndGeneric.getRight(), null, collectionUuid,
                    null);
        } else {
            returnValue = methodExecutionState.getValueCreator().createNewValue(adjustedReturnAndGeneric.getLeft(), adjustedReturnAndGeneric.getRight(), 1);
        }

        List<ParameterInfo> parameterInfos = instructionHandlerUtil.convertToListOfParameterInfo(methodExecutionState.getValueCreator(), methodCallInstruction.getParameters());

        // For object or unknown receivers the POJO handler may claim the call. If it does and the
        // receiver is no longer UNKNOWN, handling stops here: the return stack value is not
        // updated and no exception handling runs. If it claims the call but the receiver stays
        // UNKNOWN, processing continues.
        if ((calleeValue.getIxnevioType() == IxnevioType.OBJECT || calleeValue.getIxnevioType() == IxnevioType.UNKNOWN)){
            if (pojoInstructionHandler.handlePojoCall(methodExecutionState, methodCallInstruction, methodName, calleeValue, returnValue)) {
                if (calleeValue.getIxnevioType() != IxnevioType.UNKNOWN) {
                    return;
                }
            }
        }

        // An unknown receiver records this method's result in its POJO content.
        if (calleeValue.getIxnevioType() == IxnevioType.UNKNOWN) {
            pojoInstructionHandler.updatePojoContent(methodName, calleeValue, returnValue);
        }

        // On a non-private call to an object receiver, an unknown result becomes an OBJECT. Its
        // suggested content says it is what this method returns on this receiver for these named
        // parameter values.
        if (calleeValue.getIxnevioType() == IxnevioType.OBJECT && returnValue.getIxnevioType() == IxnevioType.UNKNOWN
                && !Modifier.isPrivate(methodCallInstruction.getAccess())) {
            returnValue.setIxnevioType(IxnevioType.OBJECT);
            List<ParameterExercised> parametersObjects = parameterInfos.stream()
                    .map(parameterInfo -> new ParameterExercised(parameterInfo.getName(), parameterInfo.getValue())).toList();
            returnValue.setSuggestedContent(new MethodReturnContentFromValue(returnValue.getValueType(), calleeValue, methodName, parametersObjects));
        }

        // Publishes the result on the operand stack before the early exits below, so even a
        // skipped or tagged call leaves a value for later instructions.
        returnOfMethodCall.updateValue(returnValue);

        // stream() on a variable that has a reference passes that reference to the returned
        // stream, so later stream operations stay tied to the same variable.
        if ("stream".equals(methodName) && StringUtils.isNotEmpty(variableStackValue.getReference()) && TypeUtil.isStream(returnOfMethodCall.getClassType())) {
            returnOfMethodCall.setReference(variableStackValue.getReference());
        }

        // String.hashCode results are tagged and the method returns at once, with no call
        // expression, dependency or exception handling.
        if (localVariableType.equals("java.lang.String") && methodName.equals("hashCode")) {
            returnOfMethodCall.setReference("hashcode-returned-from-string");
            return;
        }
        // An enum's ordinal result is tagged, but unlike hashCode the call then continues through
        // expression creation and recording.
        if (calleeValue.getIxnevioType() == IxnevioType.ENUM && methodName.equals("ordinal")) {
            returnOfMethodCall.setReference("ordinal-returned-from-enum");
        }
        // The call expression is created before the skip decision, so it is built even for calls
        // that are skipped next.
        callExpressionCreator.createCallExpression(methodExecutionState, methodCallInstruction, variableStackValue, methodName, methodCallInstruction.getParameters(), returnValue);
        // a call declaring exceptions is never skipped while a next branch is expected
        boolean visible = methodExecutionState.getTestCasePathContext().getNextBranch() != null && !methodCallInstruction.getSignatureExceptions().isEmpty();
        // A skipped call only runs exception handling on its result; no path instruction or
        // dependency is recorded for it.
        if (!visible && functionsToSkipUtil.shouldSkipCall(variableStackValue, calleeValue, methodName, methodCallInstruction.getAccess(), methodCallInstruction.getParameters().size())) {
            methodExecutionState.handleExceptionValue(classLoader, methodCallInstruction.getTryCatchBlocksSurrounding(), returnValue);
            return;
        }

        // The dependency ties the variable's reference and receiver value to the call's name,
        // parameters, adjusted return types, declared exceptions and access flags, plus loop
        // nesting and the try/catch blocks around the call.
        LocalVariableCallDependency localVariableCallDependency = new LocalVariableCallDependency(variableStackValue.getReference(), calleeValue,
                new MethodCallInfo(methodName, parameterInfos, adjustedReturnAndGeneric.getLeft(), adjustedReturnAndGeneric.getRight(),
                        methodCallInstruction.getSignatureExceptions(), methodCallInstruction.getAccess()), returnValue,
                methodCallInstruction.isNestedInLoop(), InstructionHandlerUtil.createTryCatchBlocks(methodExecutionState.getIdExternalInstruction(), methodCallInstruction.getTryCatchBlocksSurrounding()));
        methodExecutionState.getPathInstructions().add(new PathInstruction(methodCallInstruction.getLineNumber(), methodCallInstruction.getIndex(),
                lineSource, List.of(localVariableCallDependency)));

        // Exception handling runs last, after the path instruction has been added.
        methodExecutionState.handleExceptionValue(classLoader, methodCallInstruction.getTryCatchBlocksSurrounding(), returnValue);
    }
}
