/*
 * Handles a method call whose receiver is a field. It first makes sure the field's stack value
 * holds a Value, then builds the Value the call is expected to return and may hand the call to an
 * object-specific shortcut. Otherwise it builds an SMT expression for the call. Unless the call
 * counts as one to skip, it appends a PathInstruction with a FieldCallDependency to the context.
 * The field's Value and the instruction's return StackValue are changed in place, so later
 * instructions see the same objects.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.MethodCallExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.lang.reflect.Modifier;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Slf4j
public class MethodCallInstructionFieldHandler implements InstructionHandler {

  @Override
  public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
    MethodCallInstructionField fieldMethodCallInst = (MethodCallInstructionField) instruction;
    FieldStackValue fieldStackValue = fieldMethodCallInst.getField();

    Value fieldValue = fieldStackValue.getRealValue();
    String fieldType = fieldStackValue.getClassType();
    // A missing or NULL-typed field value is repaired here. A null one gets a fresh value built
    // from the declared class and generic type, stored back on the stack value so later
    // instructions reuse it.
    if (fieldValue == null || fieldValue.getIxnevioType() == IxnevioType.NULL) {
      if (fieldValue == null) {
        fieldValue = methodPathBuilderContext.getValueCreator().createNewValue(fieldType,
            fieldStackValue.getGenericType());
        fieldStackValue.setRealValue(fieldValue);
      }
      // A non-internal field owned by "this" records a failure against its reference and is forced
      // to NULL, even when createNewValue just produced a different type.
      if ("this".equals(fieldStackValue.getOwnerReference()) && !fieldStackValue.isInternal()) {
        methodPathBuilderContext.getZ3ContextManager()
            .markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_FIELD_PARENT_FAILURE,
                fieldStackValue.getReference());
        fieldValue.setIxnevioType(IxnevioType.NULL);
      } else if (!fieldStackValue.isInternal() && fieldValue.getIxnevioType() == IxnevioType.NULL) {
        methodPathBuilderContext.getZ3ContextManager()
            .markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.EXTERNAL_FIELD_WITHOUT_ACCESS,
                fieldStackValue.getReference());
      } else {
        // Internal fields get a type derived from the value's type name, which replaces a NULL
        // type.
        IxnevioType ixnevioType = IxnevioType.getIxnevioType(fieldValue.getValueType());
        fieldValue.setIxnevioType(ixnevioType);
      }
      // Reached in all three branches above, after the value's type may have changed.
      fieldValue.valueUpdated();
    }

    String methodName = fieldMethodCallInst.getMethodName();
    // The receiver's collection uuid is passed into the return value created below, tying the two
    // values together.
    String collectionUuid = InstructionHandlerUtil.getCollectionUuid(fieldValue);
    ImmutablePair<String, String> pairReturnAndGeneric =
        InstructionHandlerUtil.adjustReturnAndGenericIfNecessary(
            fieldValue, fieldMethodCallInst.getReturnOfMethodCall(), methodName);
    Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(
        pairReturnAndGeneric.getLeft(),
        pairReturnAndGeneric.getRight(),
        null, collectionUuid, null);
    // Parameters are converted against the context's target object value; the result feeds both
    // the object-content suggestion and the dependency.
    List<ParameterInfo> parameters = InstructionHandlerUtil.convertToListOfParameterInfo(
        methodPathBuilderContext,
        fieldMethodCallInst.getParameters(),
        methodPathBuilderContext.getTargetObjectValue());

    // Computed once; it disables the object shortcut, the reflected-return suggestion and the skip
    // check below.
    boolean targetVariableInTestClassBeingAnalyzed =
        InstructionHandlerUtil.isTargetVariableInTestClassBeingAnalyzed(
            fieldStackValue.getReference());

    // If treatMethodCallToObject reports the call handled, the handler returns without an
    // expression, path instruction or exception adjustment. The exception is a field still
    // UNKNOWN; its type is re-read after the call, so a call that resolves the type also ends
    // here.
    if ((fieldValue.getIxnevioType() == IxnevioType.OBJECT
        || fieldValue.getIxnevioType() == IxnevioType.UNKNOWN) && !targetVariableInTestClassBeingAnalyzed) {
      boolean handledAsObject =
          MethodCallInstructionUtil.treatMethodCallToObject(methodPathBuilderContext,
              fieldMethodCallInst, methodName, fieldValue, valueExpectedToBeReturned);
      if (handledAsObject && fieldValue.getIxnevioType() != IxnevioType.UNKNOWN) {
        return;
      }
    }
    // Still UNKNOWN after the shortcut, so handleUnknownSpecialCase gets the uuid generator to
    // fill in the return value.
    if (fieldValue.getIxnevioType() == IxnevioType.UNKNOWN) {
      MethodCallInstructionUtil.handleUnknownSpecialCase(methodName, fieldValue,
          valueExpectedToBeReturned, methodPathBuilderContext.getValueCreator().getUuidGenerator());
    }
    // When the return type could not be resolved, the result is described as a call of methodName
    // on this field value with these parameters. This needs a field filled for reflection, a
    // non-private method, no protected Object method and no private inner-class parameter.
    if (fieldValue.getIxnevioType() == IxnevioType.OBJECT
        && valueExpectedToBeReturned.getIxnevioType() == IxnevioType.UNKNOWN
        && fieldValue.isFilledForReflection()
        && !Modifier.isPrivate(fieldMethodCallInst.getAccess())
        && !InstructionHandlerUtil.isMethodsProtectedFromObjectClass(fieldValue, methodName)
        && InstructionHandlerUtil.doNotThrowsCheckedExceptionWithoutExceptionInSignature(methodPathBuilderContext, fieldMethodCallInst.getSignatureExceptions())
        && InstructionHandlerUtil.doNotHaveAnyPrivateInnerClassAsParameter(parameters)
        && !targetVariableInTestClassBeingAnalyzed) {

      // Typed OBJECT here so the suggested content below matches the value's type.
      valueExpectedToBeReturned.setIxnevioType(IxnevioType.OBJECT);
      List<ParameterExercised> methodParameters = parameters.stream().map(
          p -> new ParameterExercised(p.getName(), p.getValue()))
          .toList();
      valueExpectedToBeReturned.setSuggestedContent(
          new MethodReturnContentFromValue(valueExpectedToBeReturned.getValueType(), fieldValue,
              methodName, methodParameters));
    }

    // The return value is published on the return stack value before createExpression, which
    // receives the same value object.
    fieldMethodCallInst.getReturnOfMethodCall().setRealValue(valueExpectedToBeReturned);
    // An enum's ordinal() result gets a fixed reference label.
    if (fieldValue.getIxnevioType() == IxnevioType.ENUM && "ordinal".equals(methodName)) {
      fieldMethodCallInst.getReturnOfMethodCall().setReference("ordinal-returned-from-enum");
    }
    MethodCallExpressionCreatorUtil.createExpression(methodPathBuilderContext, fieldMethodCallInst,
        fieldStackValue, methodName, fieldMethodCallInst.getParameters(), valueExpectedToBeReturned);
    // For target variables in the test class, array content produced by a reflection call is
    // dropped after the expression was built.
    if (targetVariableInTestClassBeingAnalyzed &&
            valueExpectedToBeReturned.getIxnevioType() == IxnevioType.ARRAY &&
            valueExpectedToBeReturned.getSuggestedContent() instanceof ArrayContent arrayContent &&
            arrayContent.getArrayReturnFromReflectionCall() != null) {
        valueExpectedToBeReturned.setSuggestedContent(null);
    }
    // True only inside a visited try/catch block or while a test class is analysed, and only when
    // the signature declares exceptions. For example, a call declaring an exception inside a try
    // block is never skipped below.
    boolean couldThrowCheckedException = (methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting() != null
            || ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed()) &&
            !fieldMethodCallInst.getSignatureExceptions().isEmpty();
    // A skipped call records no dependency, but the return value or next index is still adjusted
    // for surrounding try/catch blocks.
    if (!targetVariableInTestClassBeingAnalyzed && !couldThrowCheckedException && FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(fieldStackValue,
        fieldValue, methodName, fieldMethodCallInst.getAccess(), fieldMethodCallInst.getParameters().size(), methodPathBuilderContext.getClassName())
        && !FunctionsToSkipUtil.isCaseThatNeedsMockAndItIsPossible(fieldStackValue, fieldValue, methodName,
        fieldMethodCallInst.getAccess(), fieldMethodCallInst.getParameters().size()) && !InstructionHandlerUtil.isTestClassBeingAnalysedAndEnum(
            fieldStackValue)) {
      methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(fieldMethodCallInst.getTryCatchBlocksSurrounding(),
          valueExpectedToBeReturned);
      return;
    }

    // The dependency keeps the adjusted return and generic types, not the raw ones from the
    // instruction.
    CallDependency callDependency =
        new FieldCallDependency(
            fieldStackValue.getReference(),
            fieldStackValue.isInternal(),
            fieldValue,
            new MethodCallInfo(methodName,
                parameters,
                pairReturnAndGeneric.getLeft(), pairReturnAndGeneric.getRight(),
                fieldMethodCallInst.getSignatureExceptions(),
                fieldMethodCallInst.getAccess()),
            valueExpectedToBeReturned,
            fieldMethodCallInst.isNestedInLoop(),
            InstructionHandlerUtil.createTryCatchBlocks(
                methodPathBuilderContext.getIdExternalInstruction(), fieldMethodCallInst.getTryCatchBlocksSurrounding()));

    String lineOfCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(
        methodPathBuilderContext.getClassInformation(),
        instruction.getLineNumber());
    methodPathBuilderContext.getPathInstructions().add(
        new PathInstruction(
            fieldMethodCallInst.getLineNumber(),
            fieldMethodCallInst.getIndex(),
            lineOfCode,
            List.of(callDependency)));
    // Adjustment runs after the path instruction is added, matching the skip path above.
    methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(fieldMethodCallInst.getTryCatchBlocksSurrounding(),
        valueExpectedToBeReturned);
  }
}
