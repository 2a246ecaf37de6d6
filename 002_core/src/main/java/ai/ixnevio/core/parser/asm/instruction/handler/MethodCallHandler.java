/*
 * Symbolically executes a method call on a field receiver. It first settles the receiver value,
 * creating it when absent. It then builds a fresh return value from the adjusted return and
 * generic types and lets the POJO handler take object calls, which may end the work early.
 * Otherwise the return value is written back to the instruction's return stack value and a call
 * expression is created for the solver. Unless the call is skipped, a path instruction holding a
 * field-call dependency is recorded, and exception handling for the surrounding try-catch blocks
 * runs in both the skipped and the recorded case.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.smt.z3.expression.CallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodCallHandler implements InstructionHandler {

  private static final Logger logger = LoggerFactory.getLogger(MethodCallHandler.class);

  @Override
  public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader,
                     Instruction instruction) {
    MethodCallInstructionField methodCall = (MethodCallInstructionField) instruction;
    CallExpressionCreator callExpressionCreator = new CallExpressionCreator(classLoader);
    InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
    PojoHandler pojoHandler = new PojoHandler(classLoader);
    FunctionsToSkipUtil functionsToSkipUtil = new FunctionsToSkipUtil(classLoader);

    FieldStackValue fieldStackValue = methodCall.getField();
    Value value = fieldStackValue.getValue();
    String classBeingCalled = fieldStackValue.getClassType();
    // A missing value is created from the field's class and generic type and stored back on the
    // stack value, so later instructions see the same object. A value already typed NULL skips
    // creation but is still retyped below.
    if (value == null || value.getIxnevioType() == IxnevioType.NULL) {
      if (value == null) {
        value = methodExecutionState.getValueCreator()
            .createNewValue(classBeingCalled, fieldStackValue.getGenericType());
        fieldStackValue.updateValue(value);
      }

      // A field reached through "this" that is not internal gets a failure reason naming its
      // reference and stays typed NULL. Any other receiver gets its type computed from its value
      // type through the class loader.
      if ("this".equals(fieldStackValue.getOwnerReference()) && ! fieldStackValue.isInternal()) {
        methodExecutionState.getSmtSolver()
            .addFailureReason(ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_FIELD_PARENT_FAILURE,
                fieldStackValue.getReference());
        value.setIxnevioType(IxnevioType.NULL);
      } else {
        value.setIxnevioType(IxnevioType.getIxnevioType(classLoader, value.getValueType()));
      }
      value.valueUpdated();
    }
    String methodName = methodCall.getMethodName();
    // The receiver's collection uuid is passed into the creation of the return value as its
    // related collection uuid.
    String relatedCollectionUuid = InstructionHandlerUtil.getCollectionUuid(value);

    ImmutablePair<String, String> returnValueAdjusted =
        instructionHandlerUtil.adjustReturnAndGenericIfNecessary(value, methodCall.getReturnOfMethodCall(), methodName);

    Value retVal = methodExecutionState.getValueCreator()
        .createNewValue(returnValueAdjusted.getLeft(), returnValueAdjusted.getRight(), null,
            relatedCollectionUuid, null);

    List<ParameterInfo> parametersToCall = instructionHandlerUtil.convertToListOfParameterInfo(methodExecutionState.getValueCreator(), methodCall.getParameters());

    // If the POJO handler handles the call and the receiver is no longer UNKNOWN, the method
    // returns at once. In that case the return stack value is left unset and no call expression is
    // created. An UNKNOWN receiver falls through even when the call was handled.
    if (value.getIxnevioType() == IxnevioType.OBJECT || value.getIxnevioType() == IxnevioType.UNKNOWN) {
      if (pojoHandler.handlePojoCall(methodExecutionState, methodCall, methodName, value, retVal)) {
        if (value.getIxnevioType() != IxnevioType.UNKNOWN) {
          return;
        }
      }
    }

    if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
      pojoHandler.updatePojoContent(methodName, value, retVal);
    }

    // An object receiver that is filled for reflection turns an UNKNOWN return into an object. Its
    // suggested content names the receiver, the method and the exercised parameters.
    if ((value.getIxnevioType() == IxnevioType.OBJECT) && (retVal.getIxnevioType() == IxnevioType.UNKNOWN)) {
      if (value.isFilledForReflection()) {
        retVal.setIxnevioType(IxnevioType.OBJECT);
        List<ParameterExercised> exercisedParameters =
            parametersToCall.stream().map(item -> new ParameterExercised(item.getName(), item.getValue())).toList();
        retVal.setSuggestedContent(
          new MethodReturnContentFromValue(retVal.getValueType(),
              value,
              methodName,
              exercisedParameters)
        );
      }
    }

    methodCall.getReturnOfMethodCall().updateValue(retVal);
    // Calling ordinal on an enum tags the returned stack value with a fixed reference string.
    if (value.getIxnevioType() == IxnevioType.ENUM && "ordinal".equals(methodName)) {
      methodCall.getReturnOfMethodCall().setReference("ordinal-returned-from-enum");
    }

    callExpressionCreator.create(methodExecutionState, methodCall, fieldStackValue, methodName, methodCall.getParameters(), retVal);
    // When a call is pending and the method declares exceptions, the skip check is bypassed, so
    // the call is always recorded.
    final boolean hasPendingCall = methodExecutionState.getTestCasePathContext().getPendingCall() != null
            && ! methodCall.getSignatureExceptions().isEmpty();
    if ( ! hasPendingCall) {
      boolean shouldSkipCall = functionsToSkipUtil.shouldSkipCall(fieldStackValue, value, methodName,
              methodCall.getAccess(), methodCall.getParameters().size());
      if (shouldSkipCall) {
        // a skipped call only gets its exception handling; no path instruction is recorded
        methodExecutionState.handleExceptionValue(classLoader, methodCall.getTryCatchBlocksSurrounding(), retVal);
        return;
      }
    }

    // The dependency carries the receiver reference and the adjusted return type pair. It also
    // holds the declared exceptions and the try-catch blocks tied to the current external
    // instruction id.
    FieldCallDependency fieldCallDependency = new FieldCallDependency(
            fieldStackValue.getReference(),
            fieldStackValue.isInternal(),
            value,
            new MethodCallInfo(methodName,  parametersToCall, returnValueAdjusted.getLeft(), returnValueAdjusted.getRight(), methodCall.getSignatureExceptions(), methodCall.getAccess()),
            retVal,
            methodCall.isNestedInLoop(),
            InstructionHandlerUtil.createTryCatchBlocks(methodExecutionState.getIdExternalInstruction(), methodCall.getTryCatchBlocksSurrounding())
    );
    // The source text for the instruction's line number is stored in the path instruction next to
    // the call's line and index.
    String lineFromSourceCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(classLoader,
        methodExecutionState.getClassInformation(), instruction.getLineNumber());
    methodExecutionState.getPathInstructions().add(
            new PathInstruction(methodCall.getLineNumber(), methodCall.getIndex(), lineFromSourceCode, List.of(fieldCallDependency)));
    methodExecutionState.handleExceptionValue(classLoader, methodCall.getTryCatchBlocksSurrounding(), retVal);
  }

}
