/*
 * Handles a call to a method of the internal-method kind. Getter and setter calls, recursive
 * calls, inaccessible methods and a getClass() with no parsed method are settled first. When the
 * callee is parsed and not treated as opaque, its body is analysed in a nested
 * MethodExecutionState with a child PathContext. The resulting path's branches, processed methods,
 * catch block, system calls, considered instructions and counts are merged back into the caller's
 * state. Otherwise a fresh return value is created. The result goes onto the call's return stack
 * value. Unless filtered out, a lambda, static or internal CallDependency is appended as a path
 * instruction, followed by exception handling for the surrounding try/catch blocks.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.constants.AccessModifiers;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.PathContext;
import ai.ixnevio.core.parser.PathCreator;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.asm.util.ValueFactory;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.List;

public class MethodCallInstructionHandler implements InstructionHandler {

    /**
     * Combines a call's instruction index with the index of an instruction inside the callee into
     * one id. For example, call index 7 and inner instruction 12 give 7 * 10000 + 12 = 70012. The
     * ids stay distinct only while inner indices are below 10000.
     */
    public static final int MAX_INSTRUCTION_INDEX_MULTIPLIER = 10000;

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        // The instruction must be a MethodCallInstructionInternalMethod; any other kind fails this
        // cast.
        MethodCallInstructionInternalMethod methodCallInstruction = (MethodCallInstructionInternalMethod) instruction;
        InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
        NewInstancePropertyUpdater newInstancePropertyUpdater = new NewInstancePropertyUpdater(classLoader);
        ValueFactory valueFactory = new ValueFactory(classLoader);

        PathContext pathContext = methodExecutionState.getTestCasePathContext();
        MethodInformation parsedMethod = methodCallInstruction.getParsedMethod();

        // When the property updater treats the call as a getter or setter, nothing else is done,
        // not even setting the return value.
        if (newInstancePropertyUpdater.handleGetterOrSetterCall(methodExecutionState, methodCallInstruction)) {
            return;
        }

        // create value to be returned in case the call cannot be performed here
        Value valueExpectedToBeReturned;
        if (parsedMethod != null) {
            // Only same-class or static, non-native callees are prepared for nested analysis. Any
            // other parsed callee gets a fresh return value and an access-failure reason, and
            // nothing is recorded.
            if ((methodCallInstruction.isSameClassBeingAnalysed() || methodCallInstruction.isStaticCall()) && !MethodUtil.isNativeAccess(parsedMethod.getAccess())) {
                // A callee already present in the current path context is a recursive call. It
                // returns without setting the call's return value or recording a dependency, and
                // constructors are excluded from the failure reason.
                if (pathContext.containsMethod(parsedMethod.getMethodIdentification())) {
                    methodExecutionState.getPathInstructions().forEach(pathInstruction ->  //mark all method calls as nested in recursion
                        pathInstruction.getDependencies().forEach(dependency ->
                            dependency.setNestedInRecursion(true)));
                    if (!"<init>".equals(methodCallInstruction.getMethodName())) {
                        methodExecutionState.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_RECURSIVE_CALL, parsedMethod.getName());
                    }
                    return;
                } else {
                    // Parameters must be bound before the callee's body is analysed, because the
                    // nested analysis reads the parsed method's parameter stack values.
                    assignParameterValues(classLoader, parsedMethod.getParameters(), methodCallInstruction, methodExecutionState);
                }
            } else {
                Value value = methodExecutionState.getValueCreator().createNewValue(methodCallInstruction.getReturnType().getKey(), methodCallInstruction.getReturnType().getValue());
                methodCallInstruction.getReturnOfMethodCall().updateValue(value);

                methodExecutionState.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_ACCESS_FAILURE, parsedMethod.getName());
                return;
            }
        } else {
            // With no parsed method, a no-argument getClass() returns a class value naming the
            // class under analysis.
            if ("getClass".equals(methodCallInstruction.getMethodName()) && methodCallInstruction.getParameters().isEmpty()) {
                Value value = valueFactory.createClassValue(methodExecutionState.getCompleteClassName());
                methodCallInstruction.getReturnOfMethodCall().updateValue(value);

                return;
            }
        }

        boolean pathExecuted;
        List<Dependency> dependencies;
        // Nested analysis happens only when shouldTreatAsOpaqueCall returns false; a true result
        // sends the call to the fresh-value branch below.
        if (parsedMethod != null && !shouldTreatAsOpaqueCall(classLoader, methodExecutionState, parsedMethod, methodCallInstruction.isStaticCall())) {
            //handle the constructor instruction first
            if (methodCallInstruction.getConstructor() != null) {
                InstructionHandlerFactory.handle(methodExecutionState, classLoader, methodCallInstruction.getConstructor());
            }

            // The child context is keyed by this call's index and the callee's signature. The
            // nested state shares the caller's class information, this value and SMT solver, uses
            // a value creator renamed for the callee, and keeps the caller's method name.
            PathContext recordedTestCasePathContext = pathContext.createInternalMethodPathContext(methodCallInstruction.getIndex(), parsedMethod.getSignature(), parsedMethod.getTryCatchBlocks(), parsedMethod.getMethodIdentification());
            MethodExecutionState recordedMethodExecutionState = new MethodExecutionState(methodExecutionState.getValueCreator().createValueCreatorChangingMethodName(parsedMethod.getName()), methodExecutionState.getClassInformation(),
                    methodExecutionState.getMethodName(), parsedMethod, methodExecutionState.getThisValue(), methodExecutionState.getConstructorSignature(), recordedTestCasePathContext,
                    methodExecutionState.getSmtSolver(), true, methodExecutionState.isTestMode(), methodExecutionState.getTestType(), methodCallInstruction.getIndex());
            // Processed methods are copied into the nested state before the analysis and back into
            // the caller afterwards, so both end with the same set.
            methodExecutionState.getProcessedMethods().forEach(recordedMethodExecutionState::addProcessedMethod);
            PathCreator pathCreator = new PathCreator(classLoader, recordedMethodExecutionState);
            Path path = pathCreator.createPath();
            valueExpectedToBeReturned = path.getValueExpectedToBeReturned();

            recordedMethodExecutionState.getProcessedMethods().forEach(methodExecutionState::addProcessedMethod);
            // Exposes the nested analysis's frame value on the call's return stack value.
            methodCallInstruction.getReturnOfMethodCall().setInvokeDynamicStackValue(recordedMethodExecutionState.getFrameValue());

            // Only a callee that produced branches adds a source expression range and contributes
            // its branch expressions and branch-related internal calls to the caller.
            if (!path.getBranches().isEmpty()) {
                MethodExpressionRange methodExpressionRange = new InstructionHandlerSourceCodeUtil(classLoader).getMethodCallExpressionFromSourceCode(methodExecutionState.getClassInformation(),
                        methodCallInstruction.getLineNumber(), methodCallInstruction.getMethodName(), methodCallInstruction.getParameters());

                if (methodExpressionRange != null) methodExecutionState.addMethodExpressionRange(methodExpressionRange);
                path.getBranches().forEach(methodExecutionState::addBranchExpression);
                path.getInternalMethodsCallsRelatedToBranches().forEach(methodExecutionState::addInternalMethodCallRelatedToBranch);
            }

            // The call is recorded in the caller's context only when the child context has a
            // current prefix or was itself recorded.
            if (recordedTestCasePathContext.getCurrentPrefix() != null || recordedTestCasePathContext.isRecorded()) {
                pathContext.recordInternalMethodCall(methodCallInstruction.getIndex(), parsedMethod.getSignature());
            }

            TryCatchBlock catchBlockExercised = path.getCatchBlockExercised();
            if (catchBlockExercised != null) {
                pathContext.setCatchBlockExercised(catchBlockExercised);
            }

            if (!path.getUndesiredSystemCallList().isEmpty()) {
                methodExecutionState.addUndesiredSystemCalls(path.getUndesiredSystemCallList());
            }
            // Instructions the callee considered are marked in the caller using the combined
            // index, so callee-local indices cannot collide with the caller's own.
            recordedTestCasePathContext.getInstructionsConsidered().forEach(instruction_ ->
                    pathContext.markInstructionConsidered(methodCallInstruction.getIndex() * MAX_INSTRUCTION_INDEX_MULTIPLIER + instruction_));
            // Depth and node counts accumulate across nested calls, so a deep call chain adds
            // every callee's lines and instructions.
            methodExecutionState.addDepthCount(path.getLineCount());
            methodExecutionState.addNodeCount(path.getInstructionsCount());

            pathExecuted = true;
            dependencies = path.getDependencies();
        } else {
            // Opaque or unparsed callees get a fresh value of the instruction's return type and no
            // inner dependencies.
            valueExpectedToBeReturned = methodExecutionState.getValueCreator().createNewValue(methodCallInstruction.getReturnType().getKey(), methodCallInstruction.getReturnType().getValue());

            pathExecuted = false;
            dependencies = List.of();
        }
        methodCallInstruction.getReturnOfMethodCall().updateValue(valueExpectedToBeReturned);
        // A call that carries a constructor and has private access stops after exception handling
        // and records no dependency.
        if (methodCallInstruction.getConstructor() != null && MethodUtil.isPrivateAccess(methodCallInstruction.getAccess())) {
            methodExecutionState.handleExceptionValue(classLoader, methodCallInstruction.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
            return;
        }

        List<ParameterInfo> parameters;
        String returnType;
        String genericReturnType;
        // Without a parsed method, parameter info comes from the instruction's own arguments.
        // Otherwise it is rebuilt from the parsed method's parameter stack values, which
        // assignParameterValues filled earlier.
        if (parsedMethod == null) {
            parameters = instructionHandlerUtil.convertToListOfParameterInfo(methodExecutionState.getValueCreator(), methodCallInstruction.getParameters());

            returnType = valueExpectedToBeReturned.getValueType();
            genericReturnType = valueExpectedToBeReturned.getGenericValueType();
        }
        else {
            returnType = parsedMethod.getReturnType();
            genericReturnType = parsedMethod.getGenericReturnType();

            parameters = parsedMethod.getParameters().stream().map(parameter ->
                                    new ParameterInfo(parameter.getName(),
                                            methodExecutionState.getValueCreator().createValueFromParserStackValue(parameter.getParserStackValue()), List.of()))
                            .toList();
        }

        // A call that was not analysed is dropped with a failure reason in any of these cases: it
        // is an Object base method, it is an instance call from a constructor, it has no parsed
        // method in test mode, or it is a direct static self-call.
        if (!pathExecuted && (FunctionsToSkipUtil.isObjectBaseMethod(methodCallInstruction.getMethodName(), methodCallInstruction.getParameters().size())
            || isInstanceConstructorCall(methodExecutionState, methodCallInstruction.getAccess())
            || (parsedMethod == null && methodExecutionState.isTestMode())
            || isDirectSelfCall(methodCallInstruction, methodExecutionState))) {
            methodExecutionState.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_FAILURE, methodCallInstruction.getMethodName());
            methodExecutionState.handleExceptionValue(classLoader, methodCallInstruction.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
            return;
        }

        CallDependency callDependency = createCallDependency(methodExecutionState, methodCallInstruction, returnType,
                genericReturnType, pathExecuted, dependencies, methodExecutionState.getThisValue(), valueExpectedToBeReturned, parameters);
        // The source line is looked up only now, after every early exit has had its chance.
        String lineSource = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(classLoader, methodExecutionState.getClassInformation(), instruction.getLineNumber());
        methodExecutionState.getPathInstructions().add(new PathInstruction(methodCallInstruction.getLineNumber(), methodCallInstruction.getIndex(), lineSource, List.of(callDependency)));
        methodExecutionState.handleExceptionValue(classLoader, methodCallInstruction.getTryCatchBlocksSurrounding(), valueExpectedToBeReturned);
    }

    /**
     * Counts as a self-call when a static call has the same name and parameter count as the
     * enclosing method. An overload with an equal count therefore also matches.
     */
    private boolean isDirectSelfCall(MethodCallInstructionInternalMethod methodCallInstruction, MethodExecutionState methodExecutionState) {
        return methodCallInstruction.isStaticCall() && methodExecutionState.getMethodInformation().getName().equals(methodCallInstruction.getMethodName())
                && methodExecutionState.getMethodInformation().getParameters().size() == methodCallInstruction.getParameters().size();
    }

    /**
     * Returns false, so the callee is analysed, in any of these cases: it is private, synthetic or
     * a constructor; the caller is a static initializer, an instance constructor making a
     * non-static call, or in test mode; it is a static call to a method declared in the enclosing
     * class; it is protected or package-private and in another package; or it is part of a
     * getter/setter pair. Otherwise it returns true when the body branches, makes an internal or
     * constructor call, returns boolean, or ends by returning an object field.
     */
    private boolean shouldTreatAsOpaqueCall(ClassLoader classLoader, MethodExecutionState enclosingState, MethodInformation callee, boolean staticCall) {
        if (MethodUtil.isPrivateAccess(callee.getAccess()) || MethodUtil.isSyntheticAccess(callee.getAccess()) || "<init>".equals(callee.getName())
                || "<clinit>".equals(enclosingState.getMethodInformation().getName()) || isInstanceConstructorCall(enclosingState, callee.getAccess()) || enclosingState.isTestMode()) {
            return false;
        }
        if (hasMethodWithSignature(callee.getSignature(), enclosingState) && staticCall) {
            return false;
        }
        AccessModifiers accessModifier = MethodUtil.modifier(callee.getAccess());
        if ((accessModifier == AccessModifiers.PROTECTED || accessModifier == AccessModifiers.PACKAGE_PRIVATE)
                && !ClassUtil.hasSamePackage(callee.getClassName(), enclosingState.getCompleteClassName())) {
            return false;
        }

        if (ClassWrapperCache.getClassWrapper(classLoader, enclosingState.getCompleteClassName())
                .methodIsGetterOrSetterAndClassHasGetterAndSetterForField(callee.getName(), true)) {
            return false;
        }

        boolean branching = callee.getAllInstructions().stream().anyMatch(instruction ->
                instruction instanceof IfInstruction || instruction instanceof LookupSwitchInstruction
                        || instruction instanceof MethodCallInstructionInternalMethod || instruction instanceof MethodCallInstructionConstructor);
        boolean earlyReturn = "boolean".equals(callee.getReturnType());
        boolean isObjectReturn = endsWithObjectReturnValue(callee);
        return branching || earlyReturn || isObjectReturn;
    }

    /**
     * Looks only at the last instruction in the body: it must return a field stack value whose
     * value exists and is an OBJECT. An empty body gives false.
     */
    private static boolean endsWithObjectReturnValue(MethodInformation callee) {
        Instruction lastInstruction = callee.getAllInstructions().isEmpty()? null: callee.getAllInstructions().get(callee.getAllInstructions().size() - 1);
        if (lastInstruction instanceof ReturnInstruction) {
            ReturnInstruction returnInstruction = (ReturnInstruction) lastInstruction;
            return returnInstruction.getReturnValue() instanceof FieldStackValue
                    && ((FieldStackValue)returnInstruction.getReturnValue()).getValue() != null
                    && ((FieldStackValue)returnInstruction.getReturnValue()).getValue().getIxnevioType() == IxnevioType.OBJECT;
        }
        return false;
    }

    /**
     * The match needs both an equal signature and a declaring class equal to the analysed class,
     * so entries recorded under another class name do not count.
     */
    private static boolean hasMethodWithSignature(String signature, MethodExecutionState enclosingState) {
        return enclosingState.getClassInformation().getMethods().stream().anyMatch(m ->
                m.getSignature().equals(signature) && m.getClassName().equals(enclosingState.getCompleteClassName()));
    }

    /**
     * True only while analysing a constructor and only for non-static target access.
     */
    private static boolean isInstanceConstructorCall(MethodExecutionState enclosingState, int access) {
        return "<init>".equals(enclosingState.getMethodInformation().getName()) && !MethodUtil.isStaticAccess(access);
    }

    /**
     * Pairs the parsed method's parameters with the call's arguments by position, then binds one
     * shared value to both sides.
     */
    private void assignParameterValues(ClassLoader classLoader, List<Parameter2> parsedMethodParameters,
                                       MethodCallInstructionInternalMethod methodCallInstruction, MethodExecutionState fromMethod) {
        List<Parameter2> instructionParameters = methodCallInstruction.getParameters();
        for (int i = 0; i < parsedMethodParameters.size(); i++) {
            Parameter2 parsedParameter = parsedMethodParameters.get(i);
            Parameter2 instructionParameter = instructionParameters.get(i);

            StackValue stackValue = instructionParameter.getParserStackValue();
            Value valueToBeAssignedTo = stackValue.getValue();
            // An argument with no value gets one chosen by case. With no class type it becomes a
            // null value typed from the parameter. A "this" reference becomes the this value. An
            // invokedynamic argument becomes a PRIVATE_INNER_CLASS value of its own type. Anything
            // else gets a fresh value of the argument's type.
            if (valueToBeAssignedTo == null) {
                if (stackValue.getClassType() == null) {
                    valueToBeAssignedTo = fromMethod.getValueCreator().createNullReturnValue(parsedParameter.getParserStackValue().getClassType(),
                            parsedParameter.getParserStackValue().getGenericType());
                } else if ("this".equals(stackValue.getReference())) {
                    valueToBeAssignedTo = ValueCreator.createThisReturnValue(stackValue.getClassType());
                } else if (stackValue.isInvokeDynamic()) {
                    valueToBeAssignedTo = Value.builder()
                            .ixnevioType(IxnevioType.PRIVATE_INNER_CLASS)
                            .valueType(stackValue.getClassType())
                            .genericValueType(stackValue.getGenericType())
                            .build();
                } else {
                    valueToBeAssignedTo = fromMethod.getValueCreator().createNewValue(instructionParameter.getType(), instructionParameter.getGenericType());
                }
            } else if (IxnevioType.NULL == valueToBeAssignedTo.getIxnevioType() && valueToBeAssignedTo.getValueType() == null) {
                if (parsedParameter.getParserStackValue().getClassType() != null) {
                    valueToBeAssignedTo.setValueType(classLoader, parsedParameter.getParserStackValue().getClassType());
                    valueToBeAssignedTo.valueUpdated();
                }
            }

            // Stack values that stand for a dynamic call keep their own value; the parsed
            // parameter is always updated.
            if (!instructionParameter.isStackForDynamicCall()) stackValue.updateValue(valueToBeAssignedTo);
            parsedParameter.getParserStackValue().updateValue(valueToBeAssignedTo);
        }
    }

    /**
     * The call's try/catch blocks are first appended to every inner dependency. Then the kind is
     * chosen: a name starting with "lambda$", such as "lambda$main$0", gives a LambdaCall. An
     * unanalysed static call gives a StaticCallDependency with the simple method name and no
     * callee. Everything else gives an InternalMethodCall whose callee is the caller's this value.
     */
    private CallDependency createCallDependency(MethodExecutionState methodExecutionState, MethodCallInstructionInternalMethod methodCallInstruction,
                                                String returnType, String genericReturnType, boolean pathExecuted, List<Dependency> dependencies,
                                                Value calleeValue, Value returnValue, List<ParameterInfo> parameters) {
        List<TryCatchBlock> methodCallTryCatchBlocks = InstructionHandlerUtil.createTryCatchBlocks(methodExecutionState.getIdExternalInstruction(), methodCallInstruction.getTryCatchBlocksSurrounding());
        addTryCatchBlocksToDependencies(dependencies, methodCallTryCatchBlocks);
        CallDependency callDependency;
        String methodName = methodCallInstruction.getMethodName();
        if (methodName.startsWith("lambda$")) {
            callDependency = new LambdaCall(new MethodCallInfo(methodName, parameters, returnType, genericReturnType, methodCallInstruction.getSignatureExceptions(), methodCallInstruction.getAccess()), dependencies, methodCallInstruction.isNestedInLoop(), methodCallTryCatchBlocks);
        } else if (!pathExecuted && MethodUtil.isStaticAccess(methodCallInstruction.getAccess())) {
            callDependency = new StaticCallDependency(methodCallInstruction.getClassName(), new MethodCallInfo(MethodNameUtil.simpleName(methodCallInstruction.getMethodName()), parameters, returnType, genericReturnType, methodCallInstruction.getSignatureExceptions(), methodCallInstruction.getAccess()),
                    null, returnValue, methodCallInstruction.isNestedInLoop(), methodCallTryCatchBlocks);
        } else {
            callDependency = new InternalMethodCall(new MethodCallInfo(methodName, parameters, returnType, genericReturnType, methodCallInstruction.getSignatureExceptions(), methodCallInstruction.getAccess()),
                    pathExecuted, calleeValue, returnValue, dependencies, methodCallInstruction.isNestedInLoop(), methodCallTryCatchBlocks);
        }
        return callDependency;
    }

    /**
     * Changes the dependencies' own try/catch lists in place; a null or empty block list leaves
     * them unchanged.
     */
    private void addTryCatchBlocksToDependencies(List<Dependency> dependencies, List<TryCatchBlock> methodCallTryCatchBlocks) {
        if (methodCallTryCatchBlocks == null || methodCallTryCatchBlocks.isEmpty()) {
            return;
        }
        dependencies.forEach(dependency -> dependency.getTryCatchBlocksSurrounding().addAll(methodCallTryCatchBlocks));
    }
}
