/*
 * Handles a method call whose receiver is a local variable, in the same steps as the field
 * handler: ensure the variable has a Value, build the expected return value, try the object
 * shortcut, build an SMT expression, then record a LocalVariableCallDependency unless the call is
 * skipped. It differs in five ways. A value missing its type name takes the variable's class.
 * String.equals calls on a switch line get their return value created differently. EXCEPTION-typed
 * receivers are treated like UNKNOWN ones. A repeated reflected return is rejected as recursive
 * data. Some returns get fixed references, such as stream and String.hashCode results. The
 * receiver's type is read once, before any helper can change it.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.MethodCallExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class MethodCallInstructionLocalVariableHandler implements InstructionHandler {

  @Override
  public void handle(MethodPathBuilderContext methodPathBuilderContext,
      Instruction instruction) {
    MethodCallInstructionLocalVariable methodCallInstructionOnLocalVariable = (MethodCallInstructionLocalVariable) instruction;
    VariableStackValue localVariable = methodCallInstructionOnLocalVariable.getLocalVariable();
    String typeFromMethodName = localVariable.getClassType();
    String methodName = methodCallInstructionOnLocalVariable.getMethodName();
    // Fetched early because the switch test below needs the source text, not only the recorded
    // path instruction.
    String lineOfCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(
        methodPathBuilderContext.getClassInformation(), instruction.getLineNumber());

    Value localVariableValue = localVariable.getRealValue();
    // A null value gets a fresh value built from the declared class and generic type, stored on
    // the stack value so later instructions share it.
    if (localVariableValue == null) {
      localVariableValue = methodPathBuilderContext.getValueCreator()
          .createNewValue(localVariable.getClassType(), localVariable.getGenericType());
      localVariable.setRealValue(localVariableValue);
    }
    // Without a type name, later type checks and the return-content suggestion would have nothing
    // to work from, so the declared class fills it.
    if (localVariableValue.getValueType() == null) {
      localVariableValue.setValueType(localVariable.getClassType());
    }

    String collectionUuid = InstructionHandlerUtil.getCollectionUuid(localVariableValue);
    StackValue returnOfMethodCall = methodCallInstructionOnLocalVariable.getReturnOfMethodCall();
    ImmutablePair<String, String> pairReturnAndGeneric =
        InstructionHandlerUtil.adjustReturnAndGenericIfNecessary(localVariableValue, returnOfMethodCall, methodName);
    Value valueExpectedToBeReturned;
    // A switch on a String compiles to hashCode and equals calls on the string. When the source
    // line starts with "switch" or "return switch", the equals result is created with the argument
    // 1 instead of the collection-uuid overload. For example, "return switch (s) {" with s.equals
    // takes this branch.
    if (lineOfCode != null && (lineOfCode.startsWith("switch") || lineOfCode.startsWith("return switch"))
        && typeFromMethodName.equals("java.lang.String") && methodName.equals("equals")) {
      valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(
          pairReturnAndGeneric.getLeft(),
          pairReturnAndGeneric.getRight(), 1);
    } else {
      valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(
          pairReturnAndGeneric.getLeft(),
          pairReturnAndGeneric.getRight(),
          null, collectionUuid, null);
    }
    List<ParameterInfo> parameters = InstructionHandlerUtil.convertToListOfParameterInfo(
        methodPathBuilderContext,
        methodCallInstructionOnLocalVariable.getParameters(),
        methodPathBuilderContext.getTargetObjectValue());

    // Captured before the shortcut and handleUnknownSpecialCase, so every later test uses the type
    // the variable had on entry, even if those helpers change it.
    IxnevioType localVariableValueIxnevioType = localVariableValue.getIxnevioType();

    boolean targetVariableInTestClassBeingAnalyzed =
        InstructionHandlerUtil.isTargetVariableInTestClassBeingAnalyzed(
            localVariable.getReference());

    // EXCEPTION receivers also go through the object shortcut, unlike in the field handler.
    if ((localVariableValueIxnevioType == IxnevioType.OBJECT
        || localVariableValueIxnevioType == IxnevioType.UNKNOWN
        || localVariableValueIxnevioType == IxnevioType.EXCEPTION) && !targetVariableInTestClassBeingAnalyzed) {
      boolean handledAsObject =
          MethodCallInstructionUtil.treatMethodCallToObject(methodPathBuilderContext,
              methodCallInstructionOnLocalVariable, methodName, localVariableValue, valueExpectedToBeReturned);
      // A handled call returns with no expression, dependency or exception adjustment, unless the
      // entry type was UNKNOWN.
      if (handledAsObject && localVariableValueIxnevioType != IxnevioType.UNKNOWN) {
        return;
      }
    }
    // UNKNOWN and EXCEPTION receivers both let handleUnknownSpecialCase fill in the return value.
    if (localVariableValueIxnevioType == IxnevioType.UNKNOWN || localVariableValueIxnevioType == IxnevioType.EXCEPTION) {
      MethodCallInstructionUtil.handleUnknownSpecialCase(methodName, localVariableValue,
          valueExpectedToBeReturned, methodPathBuilderContext.getValueCreator().getUuidGenerator());
    }
    // Same reflected-return rule as for fields, but without the isFilledForReflection requirement
    // on the receiver.
    if (localVariableValueIxnevioType == IxnevioType.OBJECT
        && valueExpectedToBeReturned.getIxnevioType() == IxnevioType.UNKNOWN
        && !Modifier.isPrivate(methodCallInstructionOnLocalVariable.getAccess())
        && !InstructionHandlerUtil.isMethodsProtectedFromObjectClass(localVariableValue, methodName)
        && InstructionHandlerUtil.doNotThrowsCheckedExceptionWithoutExceptionInSignature(
        methodPathBuilderContext,
        methodCallInstructionOnLocalVariable.getSignatureExceptions())
        && InstructionHandlerUtil.doNotHaveAnyPrivateInnerClassAsParameter(parameters)
        && !targetVariableInTestClassBeingAnalyzed) {
      List<ParameterExercised> methodParameters = parameters.stream().map(
          p -> new ParameterExercised(p.getName(), p.getValue()))
          .toList();

      MethodReturnContentFromValue methodReturnContentFromValue =
          new MethodReturnContentFromValue(valueExpectedToBeReturned.getValueType(), localVariableValue, methodName, methodParameters);
      // If this content is already present in the return value, the handler records
      // DETECTED_VALUE_USE_RECURSIVE_DATA against the value's uuid and clears its content. It then
      // returns before publishing the return value, building an expression or recording a
      // dependency.
      if (valueExpectedToBeReturned.isValueAlreadyInContent(methodReturnContentFromValue)) {
        methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
            ExpressionCreatorFailureReasons.DETECTED_VALUE_USE_RECURSIVE_DATA, valueExpectedToBeReturned.getUuid());
        valueExpectedToBeReturned.setSuggestedContent(null);
        return;
      }
      // Set only after the recursion check, so a rejected value keeps its UNKNOWN type.
      valueExpectedToBeReturned.setIxnevioType(IxnevioType.OBJECT);
      valueExpectedToBeReturned.setSuggestedContent(methodReturnContentFromValue);
    }
    returnOfMethodCall.setRealValue(valueExpectedToBeReturned);
    // A stream() result whose class type is a stream takes the source variable's reference, so
    // both carry the same name. An empty or null reference leaves the return unnamed.
    if ("stream".equals(methodName) && StringUtils.isNotEmpty(localVariable.getReference())
        && TypeUtil.isStream(returnOfMethodCall.getClassType())) {
      returnOfMethodCall.setReference(localVariable.getReference());
    }
    // Gives String.hashCode results a fixed label, as used when a String switch is compiled.
    if (typeFromMethodName.equals("java.lang.String") && methodName.equals("hashCode")) {
      returnOfMethodCall.setReference("hashcode-returned-from-string");
    }
    // Enum ordinal() results get the same fixed label as in the field handler.
    if (localVariableValueIxnevioType == IxnevioType.ENUM && methodName.equals("ordinal")) {
      returnOfMethodCall.setReference("ordinal-returned-from-enum");
    }
    MethodCallExpressionCreatorUtil.createExpression(methodPathBuilderContext,
        methodCallInstructionOnLocalVariable, localVariable, methodName,
        methodCallInstructionOnLocalVariable.getParameters(),
        valueExpectedToBeReturned);
    // For target variables in the test class, array content produced by a reflection call is
    // removed once the expression exists.
    if (targetVariableInTestClassBeingAnalyzed &&
            valueExpectedToBeReturned.getIxnevioType() == IxnevioType.ARRAY &&
            valueExpectedToBeReturned.getSuggestedContent() instanceof ArrayContent arrayContent &&
            arrayContent.getArrayReturnFromReflectionCall() != null) {
        valueExpectedToBeReturned.setSuggestedContent(null);
    }
    // True only inside a visited try/catch block or while a test class is analysed, and only when
    // the signature declares exceptions; such calls are never skipped below.
    boolean couldThrowCheckedException = (methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting() != null
            || ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed()) &&
            !methodCallInstructionOnLocalVariable.getSignatureExceptions().isEmpty();
    // A skipped call adds no path instruction, yet still adjusts the return value or next index
    // for surrounding try/catch blocks.
    if (!targetVariableInTestClassBeingAnalyzed && !couldThrowCheckedException && FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(
        localVariable, localVariableValue, methodName, methodCallInstructionOnLocalVariable.getAccess(),
        methodCallInstructionOnLocalVariable.getParameters().size(), methodPathBuilderContext.getClassName())
        && !FunctionsToSkipUtil.isCaseThatNeedsMockAndItIsPossible(localVariable,
        localVariableValue, methodName, methodCallInstructionOnLocalVariable.getAccess(),
        methodCallInstructionOnLocalVariable.getParameters().size()) && !InstructionHandlerUtil.isTestClassBeingAnalysedAndEnum(
            localVariable)) {
      methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(
          methodCallInstructionOnLocalVariable.getTryCatchBlocksSurrounding(),
          valueExpectedToBeReturned);
      return;
    }

    // Unlike the field dependency, this one stores no internal flag, only the variable's reference
    // and value.
    CallDependency callDependency =
        new LocalVariableCallDependency(
            localVariable.getReference(),
            localVariableValue,
            new MethodCallInfo(methodName,
                parameters,
                pairReturnAndGeneric.getLeft(), pairReturnAndGeneric.getRight(),
                methodCallInstructionOnLocalVariable.getSignatureExceptions(),
                methodCallInstructionOnLocalVariable.getAccess()),
            valueExpectedToBeReturned,
            methodCallInstructionOnLocalVariable.isNestedInLoop(),
            InstructionHandlerUtil.createTryCatchBlocks(
                methodPathBuilderContext.getIdExternalInstruction(),
                methodCallInstructionOnLocalVariable.getTryCatchBlocksSurrounding()));

    // Uses the source line fetched at the start; it may be null when no line was found.
    methodPathBuilderContext.getPathInstructions().add(
        new PathInstruction(
            methodCallInstructionOnLocalVariable.getLineNumber(),
            methodCallInstructionOnLocalVariable.getIndex(),
            lineOfCode,
            List.of(callDependency)));
    // Runs last, after the dependency is recorded, matching the skip path.
    methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(
        methodCallInstructionOnLocalVariable.getTryCatchBlocksSurrounding(),
        valueExpectedToBeReturned);
  }
}
