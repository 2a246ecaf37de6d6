/*
 * Handles a call on a receiver value during path building. It first reconciles the receiver stack
 * value's declared type with the type of its Value, then creates a return Value that carries the
 * receiver's collection uuid. Receivers of OBJECT or UNKNOWN type go to MethodCallInstructionUtil
 * first, which may fully handle the call. Otherwise the return may get a
 * MethodReturnContentFromValue suggestion, an expression is built, and a TransitiveCallDependency
 * is recorded as a PathInstruction when any of several conditions holds. The try/catch return
 * adjustment runs on both final branches.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.MethodCallExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MethodCallInstructionTransitiveHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        MethodCallInstructionTransitive methodCallInstructionTransitive = (MethodCallInstructionTransitive) instruction;

        StackValue variable = methodCallInstructionTransitive.getVariable();
        String typeFromMethodName = variable.getClassType();
        String methodName = methodCallInstructionTransitive.getMethodName();
        Value variableValue = variable.getRealValue();
        // A receiver without a Value gets one built from the stack type and generic, stored back
        // so later instructions share it.
        if (variableValue == null) {
            variableValue = methodPathBuilderContext.getValueCreator()
                                                    .createNewValue(typeFromMethodName, variable.getGenericType());
            variable.setRealValue(variableValue);
        } else if (variableValue.getValueType() != null && !Objects.equals(variableValue.getValueType(), variable.getClassType())) {
            boolean secondClassInheritsFromFirstOrSame =
                    ClassUtil.isSecondClassInheritsFromFirstOrSame(variable.getClassType(), variableValue.getValueType());
            if (secondClassInheritsFromFirstOrSame) {
                variable.setClassType(variableValue.getValueType());
                variable.setGenericType(variableValue.getGenericValueType());
            } else {
                variableValue.setValueType(variable.getClassType());
                variableValue.setGenericValueType(variable.getGenericType());
                variableValue.valueUpdated();
            }
        }
        StackValue returnOfMethodCall = methodCallInstructionTransitive.getReturnOfMethodCall();
        String collectionUuid = InstructionHandlerUtil.getCollectionUuid(variableValue);
        // The return and generic types may be rewritten from the receiver and method name before
        // the return Value is created.
        ImmutablePair<String, String> pairReturnAndGeneric = InstructionHandlerUtil.adjustReturnAndGenericIfNecessary(variableValue, returnOfMethodCall, methodName);
        Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator()
                                                          .createNewValue(pairReturnAndGeneric.getLeft(),
                                                                  pairReturnAndGeneric.getRight(), null, collectionUuid, null);

        List<ParameterInfo> parameters = InstructionHandlerUtil.convertToListOfParameterInfo(methodPathBuilderContext, methodCallInstructionTransitive.getParameters(),
                methodPathBuilderContext.getTargetObjectValue());

        // The receiver's type is read again after treatMethodCallToObject, because that call can
        // change it. The handler stops only if the call was handled and the receiver is no longer
        // UNKNOWN or is a builder. Such a return skips storing the return Value on the stack, the
        // expression and the dependency.
        if (variableValue.getIxnevioType() == IxnevioType.OBJECT || variableValue.getIxnevioType() == IxnevioType.UNKNOWN) {
            boolean handledAsObject = MethodCallInstructionUtil.treatMethodCallToObject(methodPathBuilderContext, methodCallInstructionTransitive, methodName,
                                                                          variableValue, valueExpectedToBeReturned);
            if (handledAsObject && (variableValue.getIxnevioType() != IxnevioType.UNKNOWN || isBuilderPattern(variableValue))) {
                return;
            }
        }

        // A receiver that is still UNKNOWN gets special handling that may set values and uuids.
        if (variableValue.getIxnevioType() == IxnevioType.UNKNOWN) {
            MethodCallInstructionUtil.handleUnknownSpecialCase(methodName, variableValue, valueExpectedToBeReturned, methodPathBuilderContext.getValueCreator().getUuidGenerator());
        }

        // A content linking the return to the receiver and method is suggested only for an OBJECT
        // receiver whose return is still UNKNOWN. The method must not be private or a protected
        // Object method. It must throw no checked exception that is missing from its signature,
        // and no parameter may be a private inner class.
        if (variableValue.getIxnevioType() == IxnevioType.OBJECT && valueExpectedToBeReturned.getIxnevioType() == IxnevioType.UNKNOWN
                && !Modifier.isPrivate(methodCallInstructionTransitive.getAccess()) && !InstructionHandlerUtil.isMethodsProtectedFromObjectClass(variableValue, methodName)
                && InstructionHandlerUtil.doNotThrowsCheckedExceptionWithoutExceptionInSignature(methodPathBuilderContext, methodCallInstructionTransitive.getSignatureExceptions())
                && InstructionHandlerUtil.doNotHaveAnyPrivateInnerClassAsParameter(parameters)) {
            List<ParameterExercised> methodParameters = parameters.stream().map(p -> new ParameterExercised(p.getName(), p.getValue()))
                    .toList();
            MethodReturnContentFromValue methodReturnContentFromValue =
                    new MethodReturnContentFromValue(valueExpectedToBeReturned.getValueType(), variableValue, methodName, methodParameters);
            // The recursion guard returns before the return Value is stored on the stack, so that
            // stack value keeps whatever it held before.
            if (valueExpectedToBeReturned.isValueAlreadyInContent(methodReturnContentFromValue)) {
                methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.DETECTED_VALUE_USE_RECURSIVE_DATA, valueExpectedToBeReturned.getUuid());
                valueExpectedToBeReturned.setSuggestedContent(null);
                return;
            }
            valueExpectedToBeReturned.setIxnevioType(IxnevioType.OBJECT);
            valueExpectedToBeReturned.setSuggestedContent(methodReturnContentFromValue);
        }

        returnOfMethodCall.setRealValue(valueExpectedToBeReturned);

        if (variableValue.getIxnevioType() == IxnevioType.ENUM && "ordinal".equals(methodName)) {
            // The fixed reference marks the int on the stack as an enum ordinal for later
            // instructions.
            returnOfMethodCall.setReference("ordinal-returned-from-enum");
        }

        // Every call that reaches this point gets an expression, whether or not a dependency is
        // recorded.
        MethodCallExpressionCreatorUtil.createExpression(methodPathBuilderContext, methodCallInstructionTransitive, variable, methodName,
                                                             methodCallInstructionTransitive.getParameters(),
                                                             valueExpectedToBeReturned);

        // Unlike the static handler, there is no basic-type check on the owner here.
        boolean couldThrowCheckedException = (methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting() != null
                || ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed())
                && !methodCallInstructionTransitive.getSignatureExceptions().isEmpty();

        boolean targetVariableInTestClassBeingAnalyzed = InstructionHandlerUtil.isTargetVariableInTestClassBeingAnalyzed(variable.getReference());

        // Any one of these five conditions records the dependency. Without a dependency, only the
        // try/catch return adjustment runs.
        if (targetVariableInTestClassBeingAnalyzed || couldThrowCheckedException
                || !FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(variable, variableValue, methodName, methodCallInstructionTransitive.getAccess(), methodCallInstructionTransitive.getParameters().size(), methodPathBuilderContext.getClassName())
                || FunctionsToSkipUtil.isCaseThatNeedsMockAndItIsPossible(variable, variableValue, methodName, methodCallInstructionTransitive.getAccess(), methodCallInstructionTransitive.getParameters().size())
                || InstructionHandlerUtil.isTestClassBeingAnalysedAndEnum(variable)) {
            // The dependency uses the adjusted return/generic pair, not the raw return type of the
            // instruction.
            CallDependency callDependency =
                    new TransitiveCallDependency(variableValue, new MethodCallInfo(methodCallInstructionTransitive.getMethodName(), parameters, pairReturnAndGeneric.getLeft(),
                            pairReturnAndGeneric.getRight(), methodCallInstructionTransitive.getSignatureExceptions(), methodCallInstructionTransitive.getAccess()),
                            valueExpectedToBeReturned, methodCallInstructionTransitive.isNestedInLoop(),
                            InstructionHandlerUtil.createTryCatchBlocks(methodPathBuilderContext.getIdExternalInstruction(), methodCallInstructionTransitive.getTryCatchBlocksSurrounding()));
            String lineOfCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(methodPathBuilderContext.getClassInformation(), instruction.getLineNumber());
            methodPathBuilderContext.getPathInstructions().add(new PathInstruction(methodCallInstructionTransitive.getLineNumber(), methodCallInstructionTransitive.getIndex(), lineOfCode, List.of(callDependency)));
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(methodCallInstructionTransitive.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
        } else {
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(methodCallInstructionTransitive.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
        }
    }

    private boolean isBuilderPattern(Value value) {
        // True only when the suggested content is an UnknownObjectContent flagged as a builder
        // pattern; null values or other contents give false.
        if (value != null && value.getSuggestedContent() != null && value.getSuggestedContent() instanceof UnknownObjectContent unknownObjectContent) {
            return unknownObjectContent.isBuilderPattern();
        }
        return false;
    }

}
