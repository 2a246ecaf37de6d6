/*
 * Walks a call to a method of the analysed class or one it inherits. If the callee's body can be
 * followed, it is run through a nested MethodPathBuilder on a child context. Otherwise a fresh
 * value stands for its return. The child shares the caller's value creator and Z3 context manager.
 * Its branches, not-null UUIDs, considered instruction indexes, exercised catch block, and line
 * and instruction counts are merged back into the caller. Arguments must be bound to the callee's
 * parameter stack values before the nested build, because the child builder and the later
 * ParameterInfo list both read them. Once a return value is set, a call either ends as one
 * PathInstruction holding a single CallDependency, or is marked as an expression-creation failure
 * on the Z3 context manager.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.constants.AccessModifiers;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.ClassModelCreatorUtil;
import ai.ixnevio.core.parser.MethodPathBuilder;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.TestCasePathContext;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.asm.util.InterpreterUtil;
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
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * This Instruction Handler will build the sub-path for the internal method called and then generate
 * the PathInstruction to represent this sub-path on the Path being analyzed.
 */
public class MethodCallInstructionInternalMethodHandler implements InstructionHandler {

    /**
     * Multiplier applied to the index of the internal method call, so the indexes of the instructions processed
     * inside the internal method do not collide with the indexes of the calling method.
     */
    public static final int DEFAULT_MULTIPLE_FOR_INTERNAL_METHOD = 10000;

    /**
     * Builds the sub-path of the internal method called, or creates a new value for its return when the path of the
     * method is not available or the method is mocked with spy, and adds the resulting call dependency to the path.
     *
     * @param methodPathBuilderContext methodPathBuilderContext
     * @param instruction instruction
     */
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        // Any Instruction that is not a MethodCallInstructionInternalMethod fails at this cast
        // with ClassCastException.
        MethodCallInstructionInternalMethod methodCallInstructionForInternalMethod = (MethodCallInstructionInternalMethod) instruction;
        TestCasePathContext testCasePathContext = methodPathBuilderContext.getTestCasePathContext();
        MethodInformation internalMethodToBeCalled = methodCallInstructionForInternalMethod.getInternalMethodCalled();

        // When the target-field helper reports it has treated the call as a getter or setter from
        // a superclass, this handler stops here. It sets no return value, adds no dependency and
        // marks no failure.
        if (TargetFieldInstructionHandlerUtil.treatTargetGetterOrSetterFromSuper(methodPathBuilderContext,
                                                                                 methodCallInstructionForInternalMethod)) {
            return;
        }

        // A null callee means the call carries no parsed method information. Such calls skip the
        // availability, recursion and parameter steps and fall through to fresh value creation,
        // except for the no-argument getClass() handled just below.
        if (internalMethodToBeCalled != null) {
            // The body cannot be walked when the callee is in another class and is not inherited,
            // is native, or has no instructions. In those cases the call gets only a fresh value
            // of its declared return type, no dependency is added, and the failure is marked so
            // that the solver side knows some expressions are missing.
            if ((!methodCallInstructionForInternalMethod.isSameClassBeingAnalysed() && !methodCallInstructionForInternalMethod.isInheritedMethodCalled())   ||
                    MethodUtil.isNativeAccess(internalMethodToBeCalled.getAccess()) ||
                    internalMethodToBeCalled.getAllInstructions().isEmpty()
            ) {
                //Path of method call is not available
                ImmutablePair<String, String> returnType = methodCallInstructionForInternalMethod.getReturnType();
                Value valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(
                        returnType.getKey(), returnType.getValue()
                );
                methodCallInstructionForInternalMethod.getReturnOfMethodCall().setRealValue(valueExpectedToBeReturned);
                methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
                        ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_ACCESS_FAILURE, internalMethodToBeCalled.getName()
                );
                return;
            }

            // Recursion guard: if the callee is already visited on this chain, every dependency
            // recorded so far in this path is flagged as nested in recursion, and the call is
            // abandoned. The failure mark is skipped only for <init> calls.
            if (testCasePathContext.isMethodAlreadyVisited(internalMethodToBeCalled.getMethodIdentification())) {
                methodPathBuilderContext.getPathInstructions().forEach(
                    pathInstruction -> pathInstruction.getDependencies().forEach(dependency -> dependency.setNestedInRecursion(true))
                );
                if (!"<init>".equals(methodCallInstructionForInternalMethod.getMethodName())) {
                    methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
                            ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_RECURSIVE_CALL, internalMethodToBeCalled.getName()
                    );
                }
                return;
            }
            // Arguments are bound here, before the nested build, because the child builder reads
            // the callee's parameter stack values.
            prepareParametersForInternalMethod(
                    internalMethodToBeCalled.getParameters(), methodCallInstructionForInternalMethod,
                    methodPathBuilderContext
            );
        } else if ("getClass".equals(methodCallInstructionForInternalMethod.getMethodName()) &&
            methodCallInstructionForInternalMethod.getParameters().isEmpty()
        ) {
            // A no-argument getClass() with no method information resolves to a Class constant for
            // the class under analysis, and no dependency is recorded.
            Value valueExpectedToBeReturned = InterpreterUtil.createClassValueForConstant(
                    methodPathBuilderContext.getClassName()
            );
            methodCallInstructionForInternalMethod.getReturnOfMethodCall().setRealValue(valueExpectedToBeReturned);
            return;
        }

        // These three are set by exactly one of the two branches below. The rest of the method
        // reads them regardless of which branch ran.
        Value valueExpectedToBeReturned;
        List<Dependency> internalDependencies;
        boolean instructionsWereEvaluated;
        // A callee chosen for spy mocking is not walked. It goes to the fresh-value branch, and
        // its dependency is later built with instructionsWereEvaluated false.
        if (internalMethodToBeCalled != null &&
                !isToMockWithSpy(methodPathBuilderContext, internalMethodToBeCalled,
                        methodCallInstructionForInternalMethod.isInheritedMethodCalled()
                )
        ) {

            // A constructor instruction attached to the call is dispatched through the factory
            // first, so its effects are on the caller's path before the callee's body is
            // processed.
            if (methodCallInstructionForInternalMethod.getConstructor() != null) {
                InstructionHandlerFactory.handle(
                        methodPathBuilderContext, methodCallInstructionForInternalMethod.getConstructor()
                );
            }

            // The child context is keyed by call index and signature, so two calls of the same
            // method at different indexes keep separate scenario state.
            TestCasePathContext testCasePathContextForInternalMethod = testCasePathContext.getTestCasePathContextForInternalMethod(
                    methodCallInstructionForInternalMethod.getIndex(),
                    internalMethodToBeCalled.getSignature(),
                    internalMethodToBeCalled.getTryCatchBlockInformationList(),
                    internalMethodToBeCalled.getMethodIdentification()
            );

            //prepare the context to be used by the MethodPathBuilder of the internal method

            MethodPathBuilderContext methodPathBuilderContextInternal = new MethodPathBuilderContext(
                    methodPathBuilderContext.getValueCreator(),
                    methodPathBuilderContext.getClassInformation(),
                    methodPathBuilderContext.getPathName(),
                    internalMethodToBeCalled,
                    methodPathBuilderContext.getTargetObject(),
                    methodPathBuilderContext.getConstructorSignature(),
                    testCasePathContextForInternalMethod,
                    methodPathBuilderContext.getZ3ContextManager(),
                    true,
                    methodPathBuilderContext.isInsideConstructorContext(),
                    methodPathBuilderContext.getTestType(),
                    methodCallInstructionForInternalMethod.getIndex()
            );

            // Not-null UUID facts flow both ways. They are copied into the child before the build
            // so the callee sees them, and copied back afterwards so facts learned inside the
            // callee hold for the rest of the caller.
            methodPathBuilderContext.getSetUuidNotNull().forEach(methodPathBuilderContextInternal::addUuidNotNull);

            MethodPathBuilder methodPathBuilder = new MethodPathBuilder(methodPathBuilderContextInternal);
            // buildPath processes the callee's instructions with the shared value creator and Z3
            // context manager, so values and expressions created inside are usable by the caller.
            Path pathInternalCall = methodPathBuilder.buildPath();

            valueExpectedToBeReturned = pathInternalCall.getValueExpectedToBeReturned();

            methodPathBuilderContextInternal.getSetUuidNotNull().forEach(methodPathBuilderContext::addUuidNotNull);

            // An invoke-dynamic stack value left by the callee is handed to this call's return
            // stack value. A lambda or inner instance produced inside the callee therefore stays
            // reachable from the caller's stack.
            methodCallInstructionForInternalMethod.getReturnOfMethodCall().
                setInvokeDynamicStackValue(methodPathBuilderContextInternal.getInvokeDynamicStackValue());

            // Branches found inside the callee are lifted into the caller's branch list. When the
            // call expression can be located in the source, its range is also recorded, together
            // with the callee's own branch-related call ranges.
            if (!pathInternalCall.getBranches().isEmpty()) {
                MethodExpressionRange methodExpressionRange = InstructionHandlerSourceCodeUtil.getMethodCallExpressionFromSourceCode(
                        methodPathBuilderContext.getClassInformation(),
                        methodCallInstructionForInternalMethod.getLineNumber(),
                        methodCallInstructionForInternalMethod.getMethodName(),
                        methodCallInstructionForInternalMethod.getParameters()
                );
                if (methodExpressionRange != null) {
                    methodPathBuilderContext.addInternalMethodsCallsRelatedToBranches(methodExpressionRange);
                }
                pathInternalCall.getBranches().forEach(methodPathBuilderContext::addBranch);
                pathInternalCall.getInternalMethodsCallsRelatedToBranches().forEach(
                        methodPathBuilderContext::addInternalMethodsCallsRelatedToBranches
                );
            }

            // If the child scenario hit an if instruction that moves to a new scenario, or asked
            // for cleaning, the caller's context cleans its other internal-call contexts. The
            // cleaning is keyed by this call's index and signature.
            if (testCasePathContextForInternalMethod.getIfInstructionWithGoToNewScenario() != null ||
                testCasePathContextForInternalMethod.isNeedCleanOthersInternals()
            ) {
                testCasePathContext.cleanOthersInternals(
                        methodCallInstructionForInternalMethod.getIndex(), internalMethodToBeCalled.getSignature()
                );
            }

            // A catch block exercised inside the callee is propagated to the caller's context, so
            // the scenario is known to have ended in that catch.
            TryCatchBlock catchBlockExercised = pathInternalCall.getCatchBlockExercised();
            if (catchBlockExercised != null) {
                testCasePathContext.setCatchBlockExercised(catchBlockExercised);
            }

            // Callee instruction indexes are remapped as callIndex * 10000 + innerIndex. For
            // example, inner index 7 of a call at index 12 becomes 120007. Calls at different
            // indexes give disjoint ranges while inner indexes stay below 10000.
            testCasePathContextForInternalMethod.getInstructionsConsidered().forEach(
                integer -> testCasePathContext.includeNewInstructionProcessed(
                    methodCallInstructionForInternalMethod.getIndex() * DEFAULT_MULTIPLE_FOR_INTERNAL_METHOD + integer
                )
            );

            // Line and instruction counts accumulate into the caller, so a walked callee counts
            // toward the caller's totals.
            methodPathBuilderContext.includeLinesFromPrivateMethods(pathInternalCall.getLineCount());
            methodPathBuilderContext.includeInstructions(pathInternalCall.getInstructionsCount());

            // The callee's dependencies become the children of the CallDependency built below.
            // They are later extended with the caller's surrounding try-catch blocks.
            internalDependencies = pathInternalCall.getDependencies();

            instructionsWereEvaluated = true;
        } else {
            // This branch covers spy-mocked callees and calls without method information. The
            // return is a fresh value of the declared return type, with no inner dependencies.
            ImmutablePair<String, String> returnType = methodCallInstructionForInternalMethod.getReturnType();
            valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(
                    returnType.getKey(), returnType.getValue()
            );
            internalDependencies = List.of();
            instructionsWereEvaluated = false;
        }

        // The generic type is corrected before the value is stored as the call's real value, so
        // the stack sees the adjusted type.
        adjustReturnValueGenericTypeIfNeeded(valueExpectedToBeReturned, methodCallInstructionForInternalMethod);

        methodCallInstructionForInternalMethod.getReturnOfMethodCall().setRealValue(valueExpectedToBeReturned);

        // A call with an attached constructor but no method information only stores its return
        // value and handles a possible exception. No dependency is recorded.
        if (methodCallInstructionForInternalMethod.getConstructor() != null &&
                internalMethodToBeCalled == null
        ) {
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(
                    methodCallInstructionForInternalMethod.getTryCatchBlocksSurrounding(),
                    valueExpectedToBeReturned
            );
            return;
        }

        List<ParameterInfo> parametersForInternalMethodNewModel;
        String methodReturnType;
        String methodReturnGenericType;
        if (internalMethodToBeCalled == null) {
            //use method call instruction parameters because the internal method information is not available
            parametersForInternalMethodNewModel = InstructionHandlerUtil.convertToListOfParameterInfo(
                methodPathBuilderContext,
                methodCallInstructionForInternalMethod.getParameters(),
                methodPathBuilderContext.getTargetObjectValue()
            );
            // Without method information, the declared return types are taken from the fabricated
            // value itself.
            methodReturnType = valueExpectedToBeReturned.getValueType();
            methodReturnGenericType = valueExpectedToBeReturned.getGenericValueType();
        } else {
            //use internal method parameters because they already have the value and variable name
            methodReturnType = internalMethodToBeCalled.getReturnType();
            methodReturnGenericType = internalMethodToBeCalled.getGenericReturnType();
            // Each callee parameter's stack value, already bound by
            // prepareParametersForInternalMethod, is turned into a Value. The ParameterInfo keeps
            // the callee's own parameter names and variable names.
            parametersForInternalMethodNewModel = internalMethodToBeCalled.getParameters().stream().map(
                    mp -> new ParameterInfo(
                            mp.getName(),
                            mp.getVariableName(),
                            methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(
                                    mp.getParserStackValue(), methodPathBuilderContext.getTargetObjectValue()
                            )
                    )
            ).toList();
        }

        // Only calls whose body was not walked can be dropped here. They are dropped when on the
        // skip list; when a constructor calls a non-static method; when there is no method
        // information and the code is in a constructor context or an enum; when there is no method
        // information and the call is not public; or when the call is inherited with the same name
        // and arity as the method under analysis.
        if (!instructionsWereEvaluated && (
                FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(
                    methodCallInstructionForInternalMethod.getMethodName(),
                    methodCallInstructionForInternalMethod.getParameters().size(),
                    methodCallInstructionForInternalMethod.getClassName()
                ) ||
                isConstructorAndMethodIsNotStatic(methodPathBuilderContext, methodCallInstructionForInternalMethod.getAccess()) ||
                internalMethodToBeCalled == null && (methodPathBuilderContext.isInsideConstructorContext() ||
                ClassModelCreatorUtil.isEnumClass(methodPathBuilderContext.getClassName())) ||
                internalMethodToBeCalled == null && !MethodUtil.isPublicAccess(methodCallInstructionForInternalMethod.getAccess()) ||
                isSameAsMethodCalled(methodCallInstructionForInternalMethod, methodPathBuilderContext)
        )) {
            // A dropped call is marked as an expression-creation failure. It still gets the
            // exception handling below, but no dependency.
            methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
                    ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_INTERNAL_METHOD_FAILURE,
                    methodCallInstructionForInternalMethod.getMethodName()
            );
            methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(
                    methodCallInstructionForInternalMethod.getTryCatchBlocksSurrounding(),
                    valueExpectedToBeReturned
            );
            return;
        }

        // Return types here come from the method information when it exists, and from the
        // fabricated value otherwise.
        CallDependency callDependency = createLambdaCallOrInternalMethodCall(
            methodPathBuilderContext,
            methodCallInstructionForInternalMethod,
            methodReturnType,
            methodReturnGenericType,
            instructionsWereEvaluated,
            internalDependencies,
            methodPathBuilderContext.getTargetObjectValue(),
            valueExpectedToBeReturned,
            parametersForInternalMethodNewModel
        );

        String lineOfCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(
            methodPathBuilderContext.getClassInformation(), instruction.getLineNumber()
        );

        // Each recorded call adds exactly one PathInstruction, holding a single dependency at the
        // call's line and index.
        methodPathBuilderContext.getPathInstructions().add(
            new PathInstruction(
                methodCallInstructionForInternalMethod.getLineNumber(),
                methodCallInstructionForInternalMethod.getIndex(),
                lineOfCode,
                List.of(callDependency)
            )
        );

        // Exception handling runs after the dependency is recorded. An exception return value
        // therefore redirects to a catch block or the next index only once the call is on the
        // path.
        methodPathBuilderContext.adjustReturnValueOrNextIndexIfValueReturnedIsException(
            methodCallInstructionForInternalMethod.getTryCatchBlocksSurrounding(),
            valueExpectedToBeReturned
        );
    }

    /**
     * True only for an inherited call whose name and parameter count match the method under
     * analysis. Matching uses name and arity, not the full signature, so an overload with the same
     * number of parameters also matches.
     */
    private boolean isSameAsMethodCalled(
        MethodCallInstructionInternalMethod methodCallInstructionForInternalMethod, MethodPathBuilderContext methodPathBuilderContext) {
        return methodCallInstructionForInternalMethod.isInheritedMethodCalled() &&
               methodPathBuilderContext.getMethodCalled().getName().equals(
                       methodCallInstructionForInternalMethod.getMethodName()) &&
               methodPathBuilderContext.getMethodCalled().getParameters().size() ==
               methodCallInstructionForInternalMethod.getParameters().size();
    }

    /**
     * Spying is considered only for non-private, non-synthetic, non-<init> callees, outside enum
     * classes, static initializers and constructor contexts, and when a constructor is not calling
     * a non-static method. The callee must also not be declared in the analysed class itself, or
     * not be reached as an inherited call. Any failed condition returns false.
     */
    private boolean isToMockWithSpy(MethodPathBuilderContext methodPathBuilderContext,
                                    MethodInformation internalMethodToBeCalled,
                                    boolean inheritedMethodCalled) {
        if (!ClassModelCreatorUtil.isEnumClass(methodPathBuilderContext.getClassName()) &&
            !MethodUtil.isPrivateAccess(internalMethodToBeCalled.getAccess()) &&
            !MethodUtil.isSyntheticAccess(internalMethodToBeCalled.getAccess()) &&
            !"<init>".equals(internalMethodToBeCalled.getName()) &&
            !"<clinit>".equals(methodPathBuilderContext.getMethodCalled().getName()) &&
            !isConstructorAndMethodIsNotStatic(methodPathBuilderContext, internalMethodToBeCalled.getAccess()) &&
            !methodPathBuilderContext.isInsideConstructorContext() &&
            (!isSameMethodPresentInBaseClass(internalMethodToBeCalled.getSignature(), methodPathBuilderContext) ||
            !inheritedMethodCalled)) {
            // A package-private or protected callee whose class is in another package than the
            // analysed class is never spied.
            AccessModifiers modifier = MethodUtil.modifier(internalMethodToBeCalled.getAccess());
            if ((modifier == AccessModifiers.PACKAGE_PRIVATE || modifier == AccessModifiers.PROTECTED) &&
                !ClassUtil.hasSamePackage(internalMethodToBeCalled.getClassName(), methodPathBuilderContext.getClassName())) {
                return false;
            }

            // Methods that are the getter or setter of a field with both accessors in the analysed
            // class are excluded from spying.
            ClassWrapper classWrapper =
                    ClassWrapperCache.getInstance().getClassWrapper(methodPathBuilderContext.getClassName());

            //getters and setters of fields that have both are not mocked with spy
            if (classWrapper.methodIsGetterOrSetterAndClassHasGetterAndSetterForField(
                internalMethodToBeCalled.getName(), true
            )) {
                return false;
            }

            // A callee that passed the checks above is spied if its body branches, switches, or
            // calls another internal method or constructor. It is also spied if it returns
            // boolean, returns an OBJECT field, or touches a private inner class or lambda value.
            // A straight-line body with none of these is walked instead.
            boolean hasSomeJmpInstructionOrCallAnotherInternalMethodOrConstructor = internalMethodToBeCalled.getAllInstructions()
                    .stream().anyMatch(
                            i -> (i instanceof IfInstruction) ||
                                    (i instanceof LookupSwitchInstruction) ||
                                    (i instanceof MethodCallInstructionInternalMethod) ||
                                    (i instanceof MethodCallInstructionConstructor)
                    );
            boolean returnIsBoolean = "boolean".equals(internalMethodToBeCalled.getReturnType());
            boolean methodReturnsFieldCreatedAsObject = isMethodReturnsFieldCreatedAsObject(internalMethodToBeCalled);
            boolean hasAnyPrivateInnerClassInFieldsOfClass = anyPrivateInnerClassInFieldsOfClass(internalMethodToBeCalled.getAllInstructions());

            return hasSomeJmpInstructionOrCallAnotherInternalMethodOrConstructor || returnIsBoolean
                    || methodReturnsFieldCreatedAsObject || hasAnyPrivateInnerClassInFieldsOfClass;
        }
        return false;
    }

    /**
     * Checks field, local-variable and transitive call instructions for a receiver whose real
     * value is typed PRIVATE_INNER_CLASS_OR_LAMBDA. Other instruction types and missing values
     * count as no match, and an empty list gives false.
     */
    private boolean anyPrivateInnerClassInFieldsOfClass(List<Instruction> allInstructions) {
        return allInstructions.stream().anyMatch(
                i -> {
                    Value realValue = null;
                    if (i instanceof MethodCallInstructionField field)
                        realValue = field.getField().getRealValue();
                    else if (i instanceof MethodCallInstructionLocalVariable localVariable)
                        realValue = localVariable.getLocalVariable().getRealValue();
                    else if (i instanceof MethodCallInstructionTransitive transitive)
                        realValue = transitive.getVariable().getRealValue();

                    return realValue != null && realValue.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA;
                }
        );
    }

    /**
     * Only the last instruction is inspected. The result is true when it is a return whose
     * evaluated value is a field stack value with a real value of type OBJECT. An empty body, or a
     * different final instruction, gives false.
     */
    private static boolean isMethodReturnsFieldCreatedAsObject(MethodInformation internalMethodToBeCalled) {
        Instruction lastInstruction = internalMethodToBeCalled.getAllInstructions().isEmpty() ? null :
                internalMethodToBeCalled.getAllInstructions().get(internalMethodToBeCalled.getAllInstructions().size() - 1);
        return lastInstruction instanceof ReturnInstruction returnInstruction &&
                returnInstruction.getEvaluated() instanceof FieldStackValue fieldStackValue &&
                fieldStackValue.getRealValue() != null &&
                fieldStackValue.getRealValue().getIxnevioType() == IxnevioType.OBJECT;
    }

    /**
     * True when the analysed class's method list has an entry with this exact signature whose
     * owning class name equals the analysed class. Entries listed under another owning class are
     * ignored.
     */
    private static boolean isSameMethodPresentInBaseClass(String signature, MethodPathBuilderContext methodPathBuilderContext) {
        return methodPathBuilderContext.getClassInformation().getMethods().stream().anyMatch(
                methodInformation -> methodInformation.getSignature().equals(signature) &&
                                     methodInformation.getClassName().equals(methodPathBuilderContext.getClassName())
        );
    }

    /**
     * True only while the method under analysis is a constructor and the given access flags lack
     * static.
     */
    private static boolean isConstructorAndMethodIsNotStatic(MethodPathBuilderContext methodPathBuilderContext, int access) {
        return "<init>".equals(methodPathBuilderContext.getMethodCalled().getName()) &&
                !MethodUtil.isStaticAccess(access);
    }

    /**
     * Arguments are paired with callee parameters by position: the call's entry at i feeds the
     * callee's parameter at i. The call's list must be at least as long as the callee's, or get
     * throws IndexOutOfBoundsException.
     */
    private void prepareParametersForInternalMethod(
        List<MethodParameter> privateMethodParameters,
        MethodCallInstructionInternalMethod methodCallInstruction,
        MethodPathBuilderContext methodPathBuilderContext
    ) {
        List<MethodParameter> methodCallInstructionParameters = methodCallInstruction.getParameters();

        for (int i = 0; i < privateMethodParameters.size(); i++) {
            MethodParameter privateMethodParameter = privateMethodParameters.get(i);
            MethodParameter methodParameter = methodCallInstructionParameters.get(i);

            StackValue stackValue = methodParameter.getParserStackValue();
            Value realValue = stackValue.getRealValue();
            // A missing real value is built from the stack value's shape. A NULL value with no
            // value type takes the callee parameter's declared class type, and valueUpdated() is
            // called after that change.
            if (realValue == null) {
                realValue = handleRealValueNullCase(
                        methodPathBuilderContext, stackValue, methodParameter, privateMethodParameter
                );
            } else if (IxnevioType.NULL == realValue.getIxnevioType() && realValue.getValueType() == null &&
                    privateMethodParameter.getParserStackValue().getClassType() != null) {
                realValue.setValueType(privateMethodParameter.getParserStackValue().getClassType());
                realValue.valueUpdated();
            }

            // The resolved Value is set on the callee's parameter, and on the caller's stack value
            // unless it belongs to a dynamic call. Caller and callee then hold the same Value
            // object.
            if (!methodParameter.isStackForDynamicCall()) { //stack values of dynamic calls keep their own value
                stackValue.setRealValue(realValue);
            }
            privateMethodParameter.getParserStackValue().setRealValue(realValue);
        }
    }

    /**
     * The cases are checked in order. No class type gives a null value typed as the callee's
     * parameter. A "this" reference gives the target object value. An invoke-dynamic value gives a
     * PRIVATE_INNER_CLASS_OR_LAMBDA value with the stack's types. Anything else gives a fresh
     * value of the argument's declared type.
     */
    private Value handleRealValueNullCase(
            MethodPathBuilderContext methodPathBuilderContext,
            StackValue stackValue,
            MethodParameter methodParameter,
            MethodParameter privateMethodParameter
    ) {
        if (stackValue.getClassType() == null) {
            return methodPathBuilderContext.getValueCreator().createNullReturnValue(
                    privateMethodParameter.getParserStackValue().getClassType(),
                    privateMethodParameter.getParserStackValue().getGenericType()
            );
        } else if ("this".equals(stackValue.getReference())) {
            return ValueCreator.createThisReturnValue(
                    stackValue.getClassType(), methodPathBuilderContext.getTargetObjectValue()
            );
        } else if (stackValue.isInvokeDynamicStackValue()) {
            return Value.builder()
                .ixnevioType(IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA)
                .valueType(stackValue.getClassType())
                .genericValueType(stackValue.getGenericType())
                .build();
        } else {
            return methodPathBuilderContext.getValueCreator().createNewValue(
                methodParameter.getType(), methodParameter.getGenericType()
            );
        }
    }

    /**
     * The call's surrounding try-catch blocks are converted using the external instruction id and
     * appended to every inner dependency. The dependency type is then chosen: a name starting with
     * "lambda$" gives a LambdaCall; an unwalked static callee gives a StaticCallDependency;
     * everything else gives an InternalMethodCall that keeps the evaluated flag, target and return
     * value.
     */
    private CallDependency createLambdaCallOrInternalMethodCall(
        MethodPathBuilderContext methodPathBuilderContext,
        MethodCallInstructionInternalMethod methodCallInstruction,
        String methodReturnType,
        String methodReturnGenericType,
        boolean instructionsWereEvaluated,
        List<Dependency> internalDependencies,
        Value targetObjectValue,
        Value valueExpectedToBeReturned,
        List<ParameterInfo> parametersForPrivateMethodNewModel) {
        List<ai.ixnevio.core.parser.model.TryCatchBlock> tryCatchBlocksSurroundingInternalMethod =
                InstructionHandlerUtil.createTryCatchBlocks(methodPathBuilderContext.getIdExternalInstruction(), methodCallInstruction.getTryCatchBlocksSurrounding());
        addTryCatchBlocksSurroundingInternalMethodInDependencies(
            internalDependencies, tryCatchBlocksSurroundingInternalMethod
        );
        String methodName = methodCallInstruction.getMethodName();
        CallDependency callDependency;
        if (methodName.startsWith("lambda$")) {
            callDependency = new LambdaCall(
                    new MethodCallInfo(
                            methodName,
                            parametersForPrivateMethodNewModel,
                            methodReturnType,
                            methodReturnGenericType,
                            methodCallInstruction.getSignatureExceptions(),
                            methodCallInstruction.getAccess()
                    ),
                    internalDependencies, methodCallInstruction.isNestedInLoop(), tryCatchBlocksSurroundingInternalMethod
            );
        } else if (!instructionsWereEvaluated && MethodUtil.isStaticAccess(methodCallInstruction.getAccess())) {
                    // Static calls use the simple method name and the owning class name, with no
                    // receiver.
                    callDependency = new StaticCallDependency(
                            methodCallInstruction.getClassName(),
                            new MethodCallInfo(
                                    MethodCallInstructionStaticHandler.getSimpleMethodName(methodCallInstruction.getMethodName()),
                                    parametersForPrivateMethodNewModel,
                                    methodReturnType,
                                    methodReturnGenericType,
                                    methodCallInstruction.getSignatureExceptions(),
                                    methodCallInstruction.getAccess()
                            ),
                            null,
                            valueExpectedToBeReturned,
                            methodCallInstruction.isNestedInLoop(),
                            tryCatchBlocksSurroundingInternalMethod
                    );
        } else {
            callDependency = new InternalMethodCall(
                    new MethodCallInfo(
                            methodName,
                            parametersForPrivateMethodNewModel,
                            methodReturnType,
                            methodReturnGenericType,
                            methodCallInstruction.getSignatureExceptions(),
                            methodCallInstruction.getAccess()
                    ),
                    instructionsWereEvaluated, targetObjectValue, valueExpectedToBeReturned,
                    internalDependencies,
                    methodCallInstruction.isNestedInLoop(), tryCatchBlocksSurroundingInternalMethod
            );
        }
        return callDependency;
    }

    private void addTryCatchBlocksSurroundingInternalMethodInDependencies(List<Dependency> internalDependencies,
                                                                          List<ai.ixnevio.core.parser.model.TryCatchBlock> tryCatchBlocksSurroundingInternalMethod) {
        // Returns early on a null or empty list. Otherwise each dependency's own surrounding list
        // is extended in place, so the callee's dependencies also carry the caller's try-catch
        // blocks.
        if (tryCatchBlocksSurroundingInternalMethod == null || tryCatchBlocksSurroundingInternalMethod.isEmpty()) {
            return;
        }
        internalDependencies.forEach(dependency -> dependency.getTryCatchBlocksSurrounding().addAll(tryCatchBlocksSurroundingInternalMethod));
    }

    private void adjustReturnValueGenericTypeIfNeeded(
        Value valueExpectedToBeReturned, MethodCallInstructionInternalMethod methodCallInstructionForInternalMethod
    ) {
        ImmutablePair<String, String> returnType = methodCallInstructionForInternalMethod.getReturnType();
        // The declared generic is applied only when all of these hold: the value is not an
        // exception; its type equals the declared return type, or the declared type is a
        // collection; a declared generic exists; and the value's generic is missing or Object. For
        // example, a declared List with a generic and a value whose generic is null both qualify,
        // and the declared pair is passed to adjustGenericValueType.
        if (valueExpectedToBeReturned.getIxnevioType() != IxnevioType.EXCEPTION &&
            (Objects.equals(valueExpectedToBeReturned.getValueType(), returnType.getLeft()) ||
             TypeUtil.isCollection(returnType.getLeft(), false)
            ) && returnType.getRight() != null && (
                valueExpectedToBeReturned.getGenericValueType() == null ||
                TypeUtil.isObjectClass(valueExpectedToBeReturned.getGenericValueType()))) {
            InstructionHandlerUtil.adjustGenericValueType(
                returnType.getLeft(), returnType.getRight(), valueExpectedToBeReturned
            );
        }
    }

}
