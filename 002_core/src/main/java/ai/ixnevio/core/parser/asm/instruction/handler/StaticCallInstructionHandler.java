/*
 * Models a static method call during symbolic execution. It creates the return value and binds it
 * to the stack before any branching. Some cases return early: a ResponseEntity return in
 * integration tests, and builder() entry points. Other calls may get a solver expression for their
 * result, handled through CallStateFlags. The call is then either recorded as a
 * StaticCallDependency on the current path or skipped, and in both cases the return value goes
 * through the surrounding try/catch handling.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.ParserStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.StaticCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.smt.z3.expression.CallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.CallStateFlags;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The {@code StaticCallInstructionHandler} class defines the implementation of the {@link InstructionHandler} interface. Its main
 * functionality is to handle data and control flow changes during code execution when it encounters an static method call instruction,
 * such as creating new values, creating new stack values, and creating static call dependency.
 */
public class StaticCallInstructionHandler implements InstructionHandler {

    @Override
    public void handle(
            MethodExecutionState execution,
            ClassLoader classLoader,
            Instruction i) {
        // The helpers are built again on every call, each bound to the given class loader.
        InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        ClassUtil classUtil = new ClassUtil(classLoader);
        CallExpressionCreator callExpressionCreator = new CallExpressionCreator(classLoader);
        FunctionsToSkipUtil functionsToSkipUtil = new FunctionsToSkipUtil(classLoader);

        StaticCallInstruction instruction = (StaticCallInstruction) i;
        // This is true when the test path expects an exception and the called method declares
        // exceptions on a non-basic class. The dependency is then recorded even for calls that
        // would be skipped, and the solver flags are dropped.
        boolean isNotExpectedException = execution.getTestCasePathContext().getExpectedException() != null &&
                !instruction.getSignatureExceptions().isEmpty() && !TypeUtil.isBasicType(instruction.getClassName());
        Value returnValue = execution
                .getValueFactory()
                .createNewValue(
                        instruction.getReturnType().getKey(),
                        instruction.getReturnType().getValue());

        ParserStackValue res = instruction.getReturnOfMethodCall();
        // The return value is bound first, so every early return below still leaves a value on the
        // operand stack.
        res.updateValue(returnValue);
        List<ParameterInfo> parameterInfos = instructionHandlerUtil.convertToListOfParameterInfo(
                execution.getValueFactory(), instruction.getParameters());
        // In integration tests, a ResponseEntity result is only tagged with its static-call
        // origin. No dependency and no solver expression are created.
        if(StaticCallInstructionHandler.isResponseEntityIntegrationTest(instruction.getReturnType().getKey(), execution.getTestType())){
            StaticCallInstructionHandler.applyStaticMethodContent(instruction, returnValue, parameterInfos);
            execution.handleExceptionValue(
                    classLoader, instruction.getTryCatchBlocksSurrounding(), returnValue);
            return;
        }
        // A builder() call with no arguments starts builder tracking: the last argument marks the
        // content as a builder pattern, and PojoCallHelper fills it on later chained calls. This
        // path returns before the try/catch handling.
        if("builder".equals(instruction.getMethodName()) && parameterInfos.isEmpty()){
            returnValue.setSuggestedContent(new UnknownObjectContent(instruction.getClassName(), new HashMap<>(),
                    true, true));
            return;
        }
        CallStateFlags flags = null;
        // Enum values(), and valueOf on enum types, always get a result expression, even when
        // called from the enum's own class hierarchy.
        boolean specialStaticCall = (typeUtil.isEnum(instruction.getClassName()) &&
                "values".equals(instruction.getMethodName()))
                ||
                ((TypeUtil.isEnumClassType(instruction.getClassName()) || typeUtil.isEnum(instruction.getClassName()))
                        &&
                        "valueOf".equals(instruction.getMethodName()));
        // The first argument is the called class and the second is the current class. A result
        // expression is created only when the current class is not the called class or one of its
        // subclasses, or when the call is one of the special enum calls.
        if(!classUtil.isSecondClassInheritsFromFirstOrSame(instruction.getClassName(), execution.getCompleteClassName())
                || specialStaticCall){
            // creating expression for static call result
            flags = callExpressionCreator.createExpressionForStaticCallResult(
                    execution,
                    instruction.getClassName(),
                    instruction.getMethodName(),
                    instruction.getParameters(),
                    instruction.getAccess(),
                    returnValue);
        }
        // A call is recorded unless FunctionsToSkipUtil asks to skip it; the expected-exception
        // case overrides the skip.
        if (isNotExpectedException ||
                !functionsToSkipUtil.shouldSkipStaticCall(instruction.getClassName(), instruction.getAccess())) {
            StaticCallDependency dependency =
                    new StaticCallDependency(
                            instruction.getClassName(),
                            new MethodCallInfo(
                                    StaticCallInstructionHandler.simpleName(instruction.getMethodName()),
                                    parameterInfos,
                                    instruction.getReturnType().getKey(),
                                    instruction.getReturnType().getValue(),
                                    instruction.getSignatureExceptions(),
                                    instruction.getAccess()),
                            isNotExpectedException ? null : flags,
                            returnValue,
                            instruction.isNestedInLoop(),
                            InstructionHandlerUtil.createTryCatchBlocks(
                                    execution.getIdExternalInstruction(), instruction.getTryCatchBlocksSurrounding()));

            String instructionSourceLine =
                    InstructionHandlerSourceCodeUtil.getLineFromSourceCode(
                            classLoader, execution.getClassInformation(), i.getLineNumber());

            execution
                    .getPathInstructions()
                    .add(
                            new PathInstruction(
                                    instruction.getLineNumber(),
                                    instruction.getIndex(),
                                    instructionSourceLine,
                                    List.of(dependency)));
        } else {
            execution.handleExceptionValue(
                    classLoader, instruction.getTryCatchBlocksSurrounding(), returnValue);
            // A skipped call turns off its result expression. A skipped call on the current class
            // that has no expression is logged as unsolvable.
            if (flags != null) {
                flags.setEnabled(false);
            } else if (Objects.equals(execution.getCompleteClassName(), instruction.getClassName())) {
                execution
                        .getSmtSolver()
                        .addFailureReason(
                                ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_UNSOLVABLE,
                                instruction.getClassName(),
                                instruction.getMethodName());
            }
            return;
        }
        execution.handleExceptionValue(
                classLoader, instruction.getTryCatchBlocksSurrounding(), returnValue);
    }

    /**
     * Only UNKNOWN return values are turned into OBJECT values tagged with the class, method and
     * argument values. PojoCallHelper later refuses to model calls on values with this content.
     */
    private static void applyStaticMethodContent(StaticCallInstruction instruction, Value returnValue,
                                                 List<ParameterInfo> parameterInfos) {
        if (returnValue.getIxnevioType() == IxnevioType.UNKNOWN) {
            returnValue.setIxnevioType(IxnevioType.OBJECT);
            List<ParameterExercised> methodParams = parameterInfos.stream().map(x -> new ParameterExercised(x.getName(), x.getValue())).toList();
            returnValue.setSuggestedContent(new StaticMethodReturnContent(instruction.getClassName(), instruction.getMethodName(),
                    methodParams));
        }
    }

    public static boolean isResponseEntityIntegrationTest(String returnType, TestType testType) {
        return Objects.equals(testType, TestType.INTEGRATION_TEST)
                && Objects.equals(returnType, "org.springframework.http.ResponseEntity");
    }

    /**
     * Keeps the part after the last dot; for example, "a.b.run" gives "run". A name without a dot
     * is returned unchanged.
     */
    public static String simpleName(String name) {
        if (name.contains(".")) {
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return name;
    }
}
