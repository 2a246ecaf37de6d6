/*
 * Handles a static method call met while building a method path. It creates a fresh Value for the
 * call's return and attaches it to the instruction. It converts the arguments, then either records
 * a StaticCallDependency as a PathInstruction or leaves the call out of the path. Two cases stop
 * early: a ResponseEntity return in integration tests, and a no-argument "builder" call. Each one
 * only shapes the suggested content of the return Value. For other calls,
 * MethodCallExpressionCreatorUtil may first build an expression, and its result (or null) decides
 * whether the call can be mocked.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionStatic;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.smt.z3.expression.CreateExpressionForStaticCallResult;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.MethodCallExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MethodCallInstructionStaticHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        // The cast throws ClassCastException if any other Instruction type is passed to this
        // handler.
        MethodCallInstructionStatic methodCallInstructionStatic = (MethodCallInstructionStatic) instruction;

        boolean testClassBeingAnalysed = ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed();
        // True only when a try/catch block is being visited or a test class is analysed, the
        // callee declares exceptions, and the owner is not a basic type; when true, the dependency
        // is given null instead of the expression result.
        boolean couldThrowCheckedException = (methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting() != null || testClassBeingAnalysed)
                && !methodCallInstructionStatic.getSignatureExceptions().isEmpty() && !TypeUtil.isBasicType(methodCallInstructionStatic.getClassName());

        // The return Value is created and stored on the return stack value before any branch, so
        // it is in place even on the early returns below.
        Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(methodCallInstructionStatic.getReturnType().getKey(), methodCallInstructionStatic.getReturnType().getValue());
        methodCallInstructionStatic.getReturnOfMethodCall().setRealValue(valueExpectedToBeReturned);
        List<ParameterInfo> parameters = InstructionHandlerUtil.convertToListOfParameterInfo(methodPathBuilderContext, methodCallInstructionStatic.getParameters(), methodPathBuilderContext.getTargetObjectValue());

        // In an integration test, a call that returns ResponseEntity gets no dependency or
        // expression; it only gets a suggested content describing the static call.
        if (isClassToIgnoreInIntegrationTest(methodCallInstructionStatic.getReturnType().getKey(), methodPathBuilderContext.getTestType())) {
            adjustSuggestedContent(methodCallInstructionStatic, valueExpectedToBeReturned, parameters);
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(methodCallInstructionStatic.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
            return;
        }

        // A no-argument builder() gets an empty UnknownObjectContent for the owner class; neither
        // outcome records a dependency or adjusts try/catch handling.
        if ("builder".equals(methodCallInstructionStatic.getMethodName()) && parameters.isEmpty()) {
            UnknownObjectContent contentForBuilder = new UnknownObjectContent(methodCallInstructionStatic.getClassName(), new HashMap<>(), true, true);
            // If the same content already sits inside the value, the data is recursive, so the
            // failure is recorded against the value's uuid and no content is suggested.
            if (valueExpectedToBeReturned.isValueAlreadyInContent(contentForBuilder)) {
                methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.DETECTED_VALUE_USE_RECURSIVE_DATA, valueExpectedToBeReturned.getUuid());
                valueExpectedToBeReturned.setSuggestedContent(null);
                return;
            }
            valueExpectedToBeReturned.setSuggestedContent(contentForBuilder);
            return;
        }

        CreateExpressionForStaticCallResult result = null;

        // Since && binds tighter than ||, this reads as (enum and values) or ((enum class type or
        // enum) and valueOf). For example, Color.values() or Color.valueOf("RED") still get an
        // expression when called from inside Color.
        boolean enumFunctionsToUseExpressionOrReflection = (TypeUtil.isEnum(methodCallInstructionStatic.getClassName()) && "values".equals(methodCallInstructionStatic.getMethodName()))
                || (TypeUtil.isEnumClassType(methodCallInstructionStatic.getClassName()) || TypeUtil.isEnum(methodCallInstructionStatic.getClassName())) && "valueOf".equals(methodCallInstructionStatic.getMethodName());

        // For a boxing call such as Integer.valueOf(42) in a test class, the boxed result takes
        // the uuid and collection uuid of the primitive argument, so both are tracked as one
        // value; get(0) is reached only after the size check in isWrapperForPrimitiveClass.
        if (testClassBeingAnalysed && isWrapperForPrimitiveClass(methodCallInstructionStatic, valueExpectedToBeReturned)) {
            valueExpectedToBeReturned.setOriginalUuid(methodCallInstructionStatic.getParameters().get(0).getParserStackValue().getRealValue().getUuid());
            valueExpectedToBeReturned.setCollectionUuid(methodCallInstructionStatic.getParameters().get(0).getParserStackValue().getRealValue().getCollectionUuid());
        }

        // An expression is built only when ClassUtil does not report the analysed class as the
        // callee class or a subclass of it, or for the enum case; otherwise result stays null.
        if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(methodCallInstructionStatic.getClassName(), methodPathBuilderContext.getClassName())
                || enumFunctionsToUseExpressionOrReflection) {
            result = MethodCallExpressionCreatorUtil.createExpressionForStaticCall(methodPathBuilderContext, methodCallInstructionStatic.getClassName(), methodCallInstructionStatic.getMethodName(),
                    methodCallInstructionStatic.getParameters(), methodCallInstructionStatic.getAccess(), methodCallInstructionStatic.getLineNumber(), valueExpectedToBeReturned);
        }

        // A dependency is recorded if a checked exception can occur, if FunctionsToSkipUtil does
        // not list the call as skippable, or if the expression asks for a mock that can be made.
        if ((couldThrowCheckedException
                || !FunctionsToSkipUtil.isStaticMethodToIgnoreCreationOfDependencyCall(methodCallInstructionStatic.getClassName(), methodCallInstructionStatic.getAccess())
                || isCaseThatNeedMockAndItIsPossible(result, methodCallInstructionStatic.getClassName(), methodCallInstructionStatic.getAccess()))) {
            // The method name is reduced to its part after the last dot; the surrounding try/catch
            // blocks are tied to the current external instruction id.
            StaticCallDependency dependency = new StaticCallDependency(methodCallInstructionStatic.getClassName(),
                    new MethodCallInfo(getSimpleMethodName(methodCallInstructionStatic.getMethodName()), parameters,
                            methodCallInstructionStatic.getReturnType().getKey(),
                            methodCallInstructionStatic.getReturnType().getValue(), methodCallInstructionStatic.getSignatureExceptions(), methodCallInstructionStatic.getAccess()),
                    couldThrowCheckedException ? null : result, valueExpectedToBeReturned, methodCallInstructionStatic.isNestedInLoop(),
                    InstructionHandlerUtil.createTryCatchBlocks(methodPathBuilderContext.getIdExternalInstruction(), methodCallInstructionStatic.getTryCatchBlocksSurrounding()));
            // The source text for the instruction's line is stored with the PathInstruction next
            // to its single dependency.
            String lineOfCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(methodPathBuilderContext.getClassInformation(), instruction.getLineNumber());
            methodPathBuilderContext.getPathInstructions().add(new PathInstruction(methodCallInstructionStatic.getLineNumber(), methodCallInstructionStatic.getIndex(), lineOfCode, List.of(dependency)));
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(methodCallInstructionStatic.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
        } else {
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(methodCallInstructionStatic.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
            // With no dependency, a built expression is marked as not mockable so later stages do
            // not expect a static mock.
            if (result != null) {
                result.setCanMockStaticMethod(false);
            } else {
                // Only calls to a static method of the analysed class itself are reported as
                // unsolvable; calls into an ancestor class with a null result are dropped
                // silently.
                if (Objects.equals(methodPathBuilderContext.getClassName(), methodCallInstructionStatic.getClassName())) {
                    InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext, methodCallInstructionStatic.getLineNumber(), ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_UNSOLVABLE,
                            methodCallInstructionStatic.getClassName(), methodCallInstructionStatic.getMethodName());
                }
            }
        }
    }

    /**
     * Example: Integer.valueOf(42)
     */
    static boolean isWrapperForPrimitiveClass(MethodCallInstructionStatic methodCallInstructionStatic, Value originalValue) {
        // Integer.valueOf(42): the one parameter is int, a basic primitive, and the return Value's
        // type must equal the class type TypeUtil maps int to. Integer.valueOf("42") fails the
        // primitive check.
        return "valueOf".equals(methodCallInstructionStatic.getMethodName()) && methodCallInstructionStatic.getParameters().size() == 1
                && TypeUtil.isBasicPrimitiveType(methodCallInstructionStatic.getParameters().get(0).getType())
                && Objects.equals(originalValue.getValueType(), TypeUtil.fromClassToClassTypeForPrimitives(methodCallInstructionStatic.getParameters().get(0).getType()));
    }

    /**
     * Needs a non-null result that asks for a static mock, and FunctionsToSkipUtil must not rule
     * out mocking for this owner and access flags.
     */
    private static boolean isCaseThatNeedMockAndItIsPossible(CreateExpressionForStaticCallResult result, String className, int access) {
        return result != null && result.isNeedMockStaticMethod()
                && !FunctionsToSkipUtil.isStaticMethodImpossibleToMock(className, access);
    }

    private static void adjustSuggestedContent(MethodCallInstructionStatic methodCallInstructionStatic, Value valueExpectedToBeReturned, List<ParameterInfo> parameters) {
        // Only an UNKNOWN value is retyped to OBJECT and given content; a value that already has a
        // type is left unchanged.
        if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.UNKNOWN) {
            valueExpectedToBeReturned.setIxnevioType(IxnevioType.OBJECT);
            List<ParameterExercised> methodParameters = parameters.stream().map(p -> new ParameterExercised(p.getName(), p.getValue()))
                    .toList();

            valueExpectedToBeReturned.setSuggestedContent(new StaticMethodReturnContent(methodCallInstructionStatic.getClassName(), methodCallInstructionStatic.getMethodName(), methodParameters));
        }
    }

    /**
     * Exact match on the fully qualified name; any other test type, or a null one, gives false.
     */
    public static boolean isClassToIgnoreInIntegrationTest(String className, TestType testType) {
        return Objects.equals(testType, TestType.INTEGRATION_TEST)
                && Objects.equals(className, "org.springframework.http.ResponseEntity");
    }

    /**
     * "a.b.run" gives "run"; a name without a dot is returned as is, and a trailing dot gives an
     * empty string.
     */
    public static String getSimpleMethodName(String methodName) {
        if (methodName.contains(".")) {
            return methodName.substring(methodName.lastIndexOf(".") + 1);
        } else {
            return methodName;
        }
    }

}
