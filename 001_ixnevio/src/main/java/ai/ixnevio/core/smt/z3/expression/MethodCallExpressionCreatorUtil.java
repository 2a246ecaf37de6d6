/*
 * Turns a method call met while building a method path into solver expressions, a real reflective
 * call, a mock decision or a recorded failure. For instance calls, createExpression first runs the
 * guards in isNonHandleFunctionOrCases, then tries lambda-driven handlers in
 * treatMethodCallToInvokeDynamic. After that it tries type-specific creators, an immediate
 * reflective call, the Z3 creators chosen by receiver type and a deferred reflection expression,
 * and only then markMockObjectOrCannotCreateExpression. createExpressionForStaticCall follows a
 * similar ladder for static calls and reports the outcome in a
 * CreateExpressionForStaticCallResult. All steps share the MethodPathBuilderContext and its
 * Z3ContextManager, and they edit Value objects in place (the expected return value and the
 * receiver's real value), so each step sees what an earlier one changed.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.handler.TargetFieldInstructionHandlerUtil;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.BranchingExpressionMethods;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.MethodCallInstructionUtil;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.IterableForEachHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamAnyOrAllOrNoneMatchHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamCollectHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamDistinctHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamDropWhileHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamFilterHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamFindFirstHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamFlatMapHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamForEachHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamLimitHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamMapHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamMaxOrMinHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamSkipHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamTakeWhileHandler;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamToArrayHandler;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.character.CharacterExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.expression.creator.ReflectionCallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalFilterExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalFlapMapExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalIfPresentExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalMapExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalOrElseGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalOrElseThrowExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue.getInvokeDynamicStackValue;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.functionStaticToMock;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.functionStaticToSkip;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.functionStaticUnsolvable;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.functionToMock;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.functionToSkip;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.functionUnsolvable;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.isAccessToIgnoreCreationOfDependencyCall;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.isClassToIgnoreCreationOfDependencyCall;
import static ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall;

/**
 * Lombok's UtilityClass makes the class final with a private constructor, and Slf4j supplies the
 * log field used when a call is left for mocking.
 */
@UtilityClass
@Slf4j
public class MethodCallExpressionCreatorUtil {
    /**
     * Prefix that marks a receiver as a JDK type; in treatMethodCallToInvokeDynamic such receivers
     * are sent back to the normal creators instead of having lambda arguments resolved.
     */
    public static final String JAVA_PACKAGE = "java.";
    /**
     * Exempts functional-interface receivers from the JDK-prefix exclusion, so a call such as
     * apply on a lambda can still reach the lambda's implementation.
     */
    private static final String JAVA_UTIL_FUNCTION = "java.util.function";

    /**
     * Each stage returns as soon as it settles the call, so the order decides which mechanism
     * wins. Guards and lambda handling come first, then type-specific creators, a real reflective
     * call, Z3 creators and a queued reflection expression, with mocking or failure marking last.
     * The suppression silences a static-analysis complexity warning on this long chain.
     */
    @SuppressWarnings("java:S3776")
    public static void createExpression(MethodPathBuilderContext methodPathBuilderContext,
                                        MethodCallInstruction methodCallInstruction, StackValue stackValue,
                                        String methodName, List<MethodParameter> parameters,
                                        Value valueExpectedToBeReturned) {
        // Fetched once; every creator below registers its expressions on this same manager.
        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        // A true result means the guard has already settled the call: it may have written a
        // NullPointerException into the expected value, recorded a failure, or decided the call is
        // skipped or mocked.
        if (isNonHandleFunctionOrCases(methodPathBuilderContext, methodCallInstruction, stackValue,
                methodName, valueExpectedToBeReturned)) {
            return;
        }
        // Calls whose behaviour lives in a lambda (stream and Optional operations, forEach, calls
        // on a lambda receiver) are handled by walking the lambda's own call instruction; nothing
        // more is needed once that succeeds.
        if (treatMethodCallToInvokeDynamic(methodPathBuilderContext, methodCallInstruction, stackValue,
                methodName, parameters, valueExpectedToBeReturned)) {
            return;
        }
        // Stays null when no creator was tried; isExpressionCreatorResultNotCreatedOrFalse treats
        // null and a failed result alike until markMockObjectOrCannotCreateExpression, which tells
        // them apart.
        ExpressionCreatorResult expressionCreatorResult = null;
        // Any stream call goes to the stream creator, but a collection call only does so for
        // stream(); other collection methods wait for createZ3Expression, after the reflection
        // attempt.
        if (TypeUtil.isStream(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(StreamExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, valueExpectedToBeReturned));
        } else if (TypeUtil.isCollection(stackValue.getClassType()) && methodName.equals("stream")) {
            expressionCreatorResult = new ExpressionCreatorResult(CollectionExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        }
        // Remembers that a real call was tried and failed, so the queued reflection expression
        // further down is not tried for the same call.
        boolean errorCallingReflection = false;
        // A real call is only tried when no creator has succeeded and every value it needs
        // (receiver, parameters, expected return) is filled enough for reflection.
        if (isExpressionCreatorResultNotCreatedOrFalse(expressionCreatorResult)
                && RealMethodCallerUtil.allParametersFilledForReflection(stackValue, parameters, valueExpectedToBeReturned)) {
            // On success the real method's outcome stands for this call and no solver expression
            // is built.
            if (RealMethodCallerUtil.makeCallToRealMethod(stackValue, methodName, parameters,
                    valueExpectedToBeReturned, methodPathBuilderContext.getClassName())) {
                return;
            }
            errorCallingReflection = true;
        }
        // Type-driven Z3 creators; the result is also kept for the final mock or failure decision.
        if (isExpressionCreatorResultNotCreatedOrFalse(expressionCreatorResult)) {
            expressionCreatorResult = createZ3Expression(stackValue, methodName, parameters,
                    valueExpectedToBeReturned, z3ContextManager);
        }
        // The second, looser parameter check lets a reflection call be queued on the context
        // manager as an expression creator, instead of being run right now as above.
        if (isExpressionCreatorResultNotCreatedOrFalse(expressionCreatorResult) && !errorCallingReflection
                && RealMethodCallerUtil.areAllParametersSupportedForReflectionSecondCheck(stackValue, parameters, valueExpectedToBeReturned)) {
            // Parameter real values are gathered in call order, matching the positions the
            // reflective call expects.
            List<Value> parameterValues = parameters.stream().map(methodParameter -> methodParameter.getParserStackValue().getRealValue()).toList();
            // The receiver's real value and its value type are passed, so the reflective call
            // targets the concrete receiver. The result-holder argument is null here, unlike in
            // the static variant.
            z3ContextManager.createExpression(new ReflectionCallExpressionCreator(stackValue.getRealValue().getValueType(),
                    stackValue.getRealValue(), methodName, parameterValues, valueExpectedToBeReturned, null, methodPathBuilderContext.getClassName()));
            return;
        }
        // Only reached when every earlier route failed or was never tried; the result object is
        // passed on so the failure can be recorded only when a creator was actually tried.
        if (isExpressionCreatorResultNotCreatedOrFalse(expressionCreatorResult)) {
            markMockObjectOrCannotCreateExpression(methodPathBuilderContext, methodCallInstruction, stackValue,
                    methodName, parameters, valueExpectedToBeReturned, expressionCreatorResult);
        }
    }

    /**
     * Null means no creator was tried; a result whose couldCreateExpressionCreator is false means
     * one was tried and failed. Both count as "not done" here.
     */
    private static boolean isExpressionCreatorResultNotCreatedOrFalse(ExpressionCreatorResult expressionCreatorResult) {
        return expressionCreatorResult == null || !expressionCreatorResult.couldCreateExpressionCreator();
    }

    /**
     * Returns true when the caller must stop processing the call. The checks run in a fixed order,
     * and the earlier ones (exception result, predefined value, null receiver) take precedence
     * over the skip, unsolvable and mock lists.
     */
    private static boolean isNonHandleFunctionOrCases(MethodPathBuilderContext methodPathBuilderContext,
                                                      MethodCallInstruction methodCallInstruction, StackValue stackValue,
                                                      String methodName,
                                                      Value valueExpectedToBeReturned) {
        // A call already expected to throw needs no value computed for its return.
        if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.EXCEPTION) {
            return true;
        }
        // Values fixed in advance by the value creator must not be overwritten by a new
        // expression.
        if (methodPathBuilderContext.getValueCreator().valuePresentInPredefinedValues(valueExpectedToBeReturned.getUuid())) {
            return true;
        }
        // The call throws NullPointerException only when the receiver has a real value of type
        // NULL and is not an internal field. An unknown real value (null) or any other type lets
        // the call go on; for example, a local whose real value is NULL makes the call return the
        // exception.
        if (!((stackValue instanceof FieldStackValue fieldStackValue && fieldStackValue.isInternal())
                || (stackValue.getRealValue() == null || stackValue.getRealValue().getIxnevioType() != IxnevioType.NULL))) {
            Value v = new Value(IxnevioType.EXCEPTION, "java.lang.NullPointerException");
            // The caller's Value is updated through copy rather than by reassigning the parameter,
            // which would not be visible outside this method.
            valueExpectedToBeReturned.copy(v);
            return true;
        }
        // Calls whose access flags are on the ignore list are recorded as a failure with the
        // source line and the flags.
        if (isAccessToIgnoreCreationOfDependencyCall(methodCallInstruction.getAccess())) {
            InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                    methodCallInstruction.getLineNumber(), ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_ACCESS_IGNORE_DEPENDENCY_CALLS,
                    methodCallInstruction.getAccess());
            return true;
        }
        // Any match on the skip list ends processing. Only MATCHED_HARMFUL also records a failure,
        // labelled with the short class name and method, for example "Runtime.exec".
        FunctionsToSkipUtil.SpecialCheckReturnType checkResult = functionToSkip(stackValue, methodName);
        if (checkResult != FunctionsToSkipUtil.SpecialCheckReturnType.NOT_MATCHED) {
            if (checkResult == FunctionsToSkipUtil.SpecialCheckReturnType.MATCHED_HARMFUL) {
                InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                        methodCallInstruction.getLineNumber(),
                        ExpressionCreatorFailureReasons.METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL,
                        ClassUtil.extractClassName(stackValue.getClassType()) + "." + methodName);
                // An object whose suggested content came from this skipped call's return is reset
                // to UNKNOWN with no content, so nothing is built from a call that never ran.
                if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.OBJECT
                        && valueExpectedToBeReturned.getSuggestedContent() instanceof MethodReturnContentFromValue) {
                    valueExpectedToBeReturned.setSuggestedContent(null);
                    valueExpectedToBeReturned.setIxnevioType(IxnevioType.UNKNOWN);
                }
            }
            return true;
        }
        // Unsolvable calls lead to mocking the receiver when that is possible, and otherwise to a
        // recorded failure.
        if (functionUnsolvable(stackValue, methodName) != FunctionsToSkipUtil.SpecialCheckReturnType.NOT_MATCHED) {
            treatFunctionUnsolvable(methodPathBuilderContext, methodCallInstruction, stackValue, methodName);
            return true;
        }
        // No expression is created for calls on the mock list; the call is only logged here.
        if (functionToMock(stackValue, methodName) != FunctionsToSkipUtil.SpecialCheckReturnType.NOT_MATCHED) {
            log.debug("Function {}.{} will be mocked", stackValue.getClassType(), methodName);
            return true;
        }
        // None of the guards applied, so createExpression continues with its creators.
        return false;
    }

    /**
     * this is so to make sure that this object is preferably mocked
     */
    static void treatFunctionUnsolvable(MethodPathBuilderContext methodPathBuilderContext,
                                        MethodCallInstruction methodCallInstruction,
                                        StackValue stackValue, String methodName) {
        // Only a receiver whose real value is UNKNOWN is turned into a mock, and one already MOCK
        // is left alone. A missing real value or any other type leads to an unsolvable failure
        // naming the receiver type and method.
        Value realValue = stackValue.getRealValue();
        if (realValue != null) {
            if (realValue.getIxnevioType() == IxnevioType.MOCK) {
                // already marked to be mocked
                return;
            }
            if (realValue.getIxnevioType() == IxnevioType.UNKNOWN) {
                changeValueToMock(realValue);
                return;
            }
        }
        // Reached when the receiver cannot be mocked: its real value is null or a concrete type
        // other than MOCK or UNKNOWN.
        InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                methodCallInstruction.getLineNumber(),
                ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_UNSOLVABLE,
                stackValue.getClassType(), methodName);
    }

    /**
     * Both suggested and actual content are cleared, so no earlier content survives on the value
     * once it is MOCK; valueUpdated runs last, after every field has been set.
     */
    static void changeValueToMock(Value realValue) {
        realValue.setIxnevioType(IxnevioType.MOCK);
        realValue.setSuggestedContent(null);
        realValue.setContent(null);
        realValue.valueUpdated();
    }

    /**
     * The first matching receiver type wins, so the order matters: String is tested before
     * CharSequence, so string calls use the string creator. If nothing matches, or a creator
     * fails, ObjectExpressionCreatorUtil gets a chance unless the real value is null or OBJECT.
     * The suppression silences a complexity warning.
     */
    @SuppressWarnings("java:S3776")
    private static ExpressionCreatorResult createZ3Expression(StackValue stackValue, String methodName,
                                                              List<MethodParameter> parameters,
                                                              Value valueExpectedToBeReturned,
                                                              Z3ContextManager z3ContextManager) {
        ExpressionCreatorResult expressionCreatorResult = null;
        if (TypeUtil.isString(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(StringExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isCharSequence(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(CharSequenceExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isCollection(stackValue.getClassType()) || TypeUtil.isPairType(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(CollectionExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isInputStream(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(InputStreamExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isIterator(stackValue.getClassType()) || stackValue.getRealValue() != null && IxnevioType.ITERATOR == stackValue.getRealValue().getIxnevioType()) {
            expressionCreatorResult = new ExpressionCreatorResult(IteratorExpressionCreatorUtil.createExpression(z3ContextManager, stackValue, methodName,
                    valueExpectedToBeReturned));
        } else if (TypeUtil.isNumber(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(NumberExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isBooleanType(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(BooleanExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isOptional(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(OptionalExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isEnum(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(EnumExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isClassType(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(ClassExpressionCreatorUtil.createExpression(z3ContextManager, stackValue, methodName,
                    valueExpectedToBeReturned));
        } else if (TypeUtil.isStringBuilder(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(StringBuilderExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, parameters, valueExpectedToBeReturned));
        } else if (TypeUtil.isThrowable(stackValue.getClassType())) {
            // The throwable creator builds its ExpressionCreatorResult itself, unlike the other
            // branches, which wrap a boolean.
            expressionCreatorResult = ThrowableExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, valueExpectedToBeReturned);
        } else if (TypeUtil.isReactive(stackValue.getClassType())) {
            expressionCreatorResult = new ExpressionCreatorResult(ReactiveExpressionCreatorUtil.createExpression(z3ContextManager,
                    stackValue, methodName, valueExpectedToBeReturned));
        }

        // The result is returned unchanged when a creator succeeded, or when the real value is
        // null or OBJECT. That result can be null if no type matched. Only a failed or missing
        // result on a receiver with some other real-value type, such as UNKNOWN, reaches the
        // generic object creator, which is given the earlier result.
        if (!(isExpressionCreatorResultNotCreatedOrFalse(expressionCreatorResult)) || (stackValue.getRealValue() == null ||
                stackValue.getRealValue().getIxnevioType() == IxnevioType.OBJECT)) {
            return expressionCreatorResult;
        }
        return ObjectExpressionCreatorUtil.createExpression(z3ContextManager, stackValue, methodName, parameters,
                valueExpectedToBeReturned, expressionCreatorResult);
    }

    /**
     * @param expressionCreatorResult this will allow us to see that the required method call were handled
     */
    private static void markMockObjectOrCannotCreateExpression(MethodPathBuilderContext methodPathBuilderContext,
                                                               MethodCallInstruction methodCallInstruction,
                                                               StackValue stackValue, String methodName,
                                                               List<MethodParameter> parameters,
                                                               Value valueExpectedToBeReturned,
                                                               ExpressionCreatorResult expressionCreatorResult) {
        // Decides what to do with a call nothing could model. An existing MOCK is kept, and a
        // receiver built from a static call's return is mocked along its call chain. OBJECT or
        // lambda-like receivers are sent to the isolation attempt, and an UNKNOWN field of this is
        // mocked while a path is being recreated. Otherwise a failure is recorded only when an
        // ignore list matches or a creator was actually tried.
        Value realValue = stackValue.getRealValue();
        if (realValue != null) {
            if (realValue.getIxnevioType() == IxnevioType.MOCK) { // already marked to be mocked
                return;
            } else if (MethodCallInstructionUtil.isContentStartedWithStaticMethodReturnContent(realValue) &&
                    (!stackValue.getClassType().startsWith("org.springframework.http.ResponseEntity") ||
                            !Objects.equals(methodPathBuilderContext.getTestType(), TestType.INTEGRATION_TEST))) {
                // The receiver's content starts from a static method's return, so that static call
                // and the concrete calls before it are mocked. ResponseEntity receivers in
                // integration tests are exempt and fall through to the checks below.
                MethodCallInstructionUtil.mockCurrentAndPreviousConcreteAndStaticCalls(realValue, valueExpectedToBeReturned);
                return;
            } else if (List.of(IxnevioType.OBJECT, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA).contains(realValue.getIxnevioType())) {
                treatCallToVariableThatCouldNotBeIsolated(methodPathBuilderContext, methodCallInstruction, stackValue);
                return;
            }
        }
        // A field of this whose value is still UNKNOWN with UnknownObjectContent is mocked, but
        // only while the context manager is recreating a path and only if the method is not on the
        // dependency-call ignore list.
        if (stackValue instanceof FieldStackValue fieldStackValue && (fieldStackValue.isOwnerReferenceThis() && realValue != null
                && realValue.getIxnevioType() == IxnevioType.UNKNOWN
                && realValue.getSuggestedContent() instanceof UnknownObjectContent
                && methodPathBuilderContext.getZ3ContextManager().isRecreatingPath()
                && !isMethodToIgnoreCreationOfDependencyCall(methodName, methodCallInstruction.getParameters().size(),
                realValue.getValueType()))) {
            changeValueToMock(realValue);
            return;
        }
        // When expressionCreatorResult is null and neither ignore list matches, nothing is
        // recorded and the call is left unmodelled without a failure entry.
        if (isClassToIgnoreCreationOfDependencyCall(stackValue.getClassType())
                || isMethodToIgnoreCreationOfDependencyCall(methodName, parameters.size(), stackValue.getClassType())
                || expressionCreatorResult != null && !expressionCreatorResult.couldCreateExpressionCreator()) {
            // The failure names the method under analysis as "class:signature", so it can be
            // traced to its entry point.
            String targetMethod = getTargetMethod(methodPathBuilderContext);
            methodPathBuilderContext.getZ3ContextManager()
                    .markCouldNotCreateSomeExpressionCreator(stackValue.getClassType(), methodName, parameters,
                            valueExpectedToBeReturned, targetMethod);
        }
    }

    /**
     * Tries to make an instance the code could not model replaceable. Variables of the test class
     * being analysed are left alone. A field of this with a usable setter is reset to unknown
     * content, and an instance created outside the target code is mocked. Otherwise a failure
     * naming the variable and the called method is recorded.
     */
    static void treatCallToVariableThatCouldNotBeIsolated(MethodPathBuilderContext methodPathBuilderContext,
                                                          MethodCallInstruction methodCallInstruction,
                                                          StackValue stackValue) {
        // Variables that belong to the test class being analysed are left as they are.
        if (InstructionHandlerUtil.isTargetVariableInTestClassBeingAnalyzed(stackValue.getReference())) {
            return;
        }
        // The setter dependency is registered as part of the check; only when that succeeds is the
        // field's value reset to plain unknown content for the setter to fill.
        if (stackValue instanceof FieldStackValue fieldStackValue && (fieldStackValue.isOwnerReferenceThis()
                && TargetFieldInstructionHandlerUtil.addSetDependencyForTargetFieldsWithSetterAvailable(fieldStackValue, methodPathBuilderContext))) {
            Value fieldRealValue = fieldStackValue.getRealValue();
            fieldRealValue.setSuggestedContent(new UnknownObjectContent(fieldRealValue.getValueType(), null,
                    false, false));
            fieldRealValue.valueUpdated();
            return;
        }
        // The caller in this file calls this method only with a non-null real value, which the
        // content check below relies on.
        Value realValue = stackValue.getRealValue();
        // Instances created outside the target code can be mocked, unless the called method is on
        // the dependency-call ignore list for that value type.
        if (realValue.getContent() instanceof NewInstanceContent newInstanceContent &&
                (!newInstanceContent.isCreatedByTargetCode() && !isMethodToIgnoreCreationOfDependencyCall(methodCallInstruction.getMethodName(),
                        methodCallInstruction.getParameters().size(), realValue.getValueType()))) {
            changeValueToMock(realValue);
            return;
        }
        // The failure message names the variable by its reference, or by "object of type" plus the
        // short class name when the reference is blank.
        String variableCouldNotBeIsolated;
        if (StringUtils.isBlank(stackValue.getReference())) {
            variableCouldNotBeIsolated = "object of type " + ClassUtil.extractClassName(stackValue.getClassType());
        } else {
            variableCouldNotBeIsolated = stackValue.getReference();
        }
        InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                methodCallInstruction.getLineNumber(),
                ExpressionCreatorFailureReasons.VARIABLE_THAT_COULD_NOT_BE_ISOLATED_MOCKED, variableCouldNotBeIsolated,
                methodCallInstruction.getMethodName());
    }

    /**
     * Joins the analysed class name and the called method's signature with a colon; for class
     * "a.B" and signature "run()" it yields "a.B:run()".
     */
    private static String getTargetMethod(MethodPathBuilderContext methodPathBuilderContext) {
        return methodPathBuilderContext.getClassName() + ":" + methodPathBuilderContext.getMethodCalled().getSignature();
    }

    /**
     * The same ladder as for instance calls, for a static call with no receiver. It runs the
     * guards, then the first group of creators, then a real static call, then the second group of
     * creators and a queued reflection expression. JUnit lambdas and ignored classes get special
     * endings. A false result says no expression was created, and the unsolvable branch can also
     * request a static mock.
     */
    public static CreateExpressionForStaticCallResult createExpressionForStaticCall(MethodPathBuilderContext methodPathBuilderContext,
                                                                                    String staticClassName, String methodName,
                                                                                    List<MethodParameter> parameters,
                                                                                    int access, int lineNumber,
                                                                                    Value valueExpectedToBeReturned) {
        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        // The first two guards match those for instance calls; there is no null-receiver check
        // because a static call has no receiver.
        if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.EXCEPTION) {
            return new CreateExpressionForStaticCallResult(false);
        }
        if (methodPathBuilderContext.getValueCreator().valuePresentInPredefinedValues(valueExpectedToBeReturned.getUuid())) {
            return new CreateExpressionForStaticCallResult(false);
        }
        if (isAccessToIgnoreCreationOfDependencyCall(access)) {
            InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                    lineNumber, ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_ACCESS_IGNORE_DEPENDENCY_CALLS,
                    access);
            return new CreateExpressionForStaticCallResult(false);
        }
        // A skip-list match ends the call with a false result. Only MATCHED_HARMFUL records a
        // failure, labelled with the short class name and method.
        FunctionsToSkipUtil.SpecialCheckReturnType checkReturn = functionStaticToSkip(staticClassName, methodName);
        if (checkReturn != FunctionsToSkipUtil.SpecialCheckReturnType.NOT_MATCHED) {
            if (checkReturn == FunctionsToSkipUtil.SpecialCheckReturnType.MATCHED_HARMFUL) {
                InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                        lineNumber, ExpressionCreatorFailureReasons.METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL,
                        ClassUtil.extractClassName(staticClassName) + "." + methodName);
            }
            return new CreateExpressionForStaticCallResult(false);
        }
        // An unsolvable static call is mocked, unless its class is a system class, which is
        // recorded as a failure instead; needMockStaticMethod carries that choice to the caller.
        if (functionStaticUnsolvable(staticClassName, methodName) != FunctionsToSkipUtil.SpecialCheckReturnType.NOT_MATCHED) {
            boolean needMockStaticMethod = true;
            if (TypeUtil.isSystemClass(staticClassName)) {
                needMockStaticMethod = false;
                InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext,
                        lineNumber, ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_UNSOLVABLE,
                        staticClassName, methodName);
            }
            return new CreateExpressionForStaticCallResult(false, needMockStaticMethod);
        }
        // Static calls on the mock list produce no expression and a plain false result.
        if (functionStaticToMock(staticClassName, methodName) != FunctionsToSkipUtil.SpecialCheckReturnType.NOT_MATCHED) {
            return new CreateExpressionForStaticCallResult(false);
        }
        // The first group of creators runs before any real call is tried: streams, Collectors,
        // Arrays stream/asList, collection or pair "of" factories, Collections-like helpers and
        // Mockito. The second group runs only if reflection did not settle the call.
        boolean couldCreateExpressionCreator = false;
        if (TypeUtil.isStream(staticClassName)) {
            couldCreateExpressionCreator = StreamExpressionCreatorUtil.createExpression(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned);
        } else if (staticClassName.equals("java.util.stream.Collectors")) {
            couldCreateExpressionCreator = CollectorsExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                    parameters, valueExpectedToBeReturned);
        } else if (staticClassName.equals("java.util.Arrays")
                && List.of("stream", "asList").contains(methodName)) {
            couldCreateExpressionCreator = ArraysExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                    parameters, valueExpectedToBeReturned);
        } else if ((TypeUtil.isCollection(staticClassName) || TypeUtil.isPairType(staticClassName))
                && "of".equals(methodName)) {
            couldCreateExpressionCreator = CollectionExpressionCreatorUtil.createExpression(z3ContextManager,
                    staticClassName, methodName, parameters, valueExpectedToBeReturned);
        } else if (staticClassName.equals("java.util.Collections")
                || staticClassName.equals("com.google.common.collect.Maps")
                || staticClassName.equals("org.apache.commons.collections4.CollectionUtils")) {
            couldCreateExpressionCreator = CollectionsExpressionCreatorUtil.createExpression(z3ContextManager,
                    methodName, parameters, valueExpectedToBeReturned);
        } else if ("org.mockito.Mockito".equals(staticClassName)) {
            couldCreateExpressionCreator = MockitoExpressionUtil.createExpression(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned);
        } else if ("org.mockito.ArgumentMatchers".equals(staticClassName)) {
            couldCreateExpressionCreator = ArgumentMatchersExpressionUtil.createExpression(z3ContextManager,
                    methodName, parameters, valueExpectedToBeReturned);
        }
        boolean errorCallingReflection = false;
        // A null receiver is passed to the reflection check, since a static call has none.
        if (!couldCreateExpressionCreator && RealMethodCallerUtil.allParametersFilledForReflection(null, parameters, valueExpectedToBeReturned)) {
            CreateExpressionForStaticCallResult createExpressionForStaticCallResult =
                    RealMethodCallerUtil.makeCallToRealStaticMethod(staticClassName, methodName, parameters, valueExpectedToBeReturned);
            // A null result or one that says the static method can be called is passed straight to
            // the caller; only an explicit cannot-call result counts as a reflection error and
            // lets the code fall through.
            if (createExpressionForStaticCallResult == null || createExpressionForStaticCallResult.isCanCallStaticMethod()) {
                return createExpressionForStaticCallResult;
            } else {
                errorCallingReflection = true;
            }
        }
        // The second group of creators runs when no earlier creator succeeded, either because the
        // real call was not tried or because it failed.
        if (!couldCreateExpressionCreator) {
            if (staticClassName.equals("java.lang.Math")) {
                couldCreateExpressionCreator = MathExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                        parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isNumber(staticClassName)) {
                couldCreateExpressionCreator = NumberExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                        parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isCollection(staticClassName) || TypeUtil.isPairType(staticClassName)) {
                couldCreateExpressionCreator = CollectionExpressionCreatorUtil.createExpression(z3ContextManager,
                        staticClassName, methodName, parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isString(staticClassName)) {
                couldCreateExpressionCreator = StringExpressionCreatorUtil.createExpression(z3ContextManager,
                        methodName, parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isOptional(staticClassName)) {
                couldCreateExpressionCreator = OptionalExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                        parameters, valueExpectedToBeReturned);
            } else if (staticClassName.equals("java.util.Arrays")) { // not a list type
                couldCreateExpressionCreator = ArraysExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                        parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isChar(staticClassName)) {
                couldCreateExpressionCreator = CharacterExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                        parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isEnum(staticClassName) || TypeUtil.isEnumClassType(staticClassName)) {
                couldCreateExpressionCreator = EnumExpressionCreatorUtil.createExpression(z3ContextManager,
                        staticClassName, methodName, parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isObjects(staticClassName)) {
                couldCreateExpressionCreator = ObjectsExpressionCreatorUtil.createExpression(z3ContextManager, methodName,
                        parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isPreconditions(staticClassName)) {
                couldCreateExpressionCreator = PreconditionsExpressionCreatorUtil.createExpression(z3ContextManager,
                        methodName, parameters, valueExpectedToBeReturned);
            } else if (TypeUtil.isClassType(staticClassName)) {
                couldCreateExpressionCreator = ClassExpressionCreatorUtil.createExpression(z3ContextManager,
                        methodName, parameters, valueExpectedToBeReturned);
            } else if ("org.hamcrest.MatcherAssert".equals(staticClassName)) {
                couldCreateExpressionCreator = MatcherAssertExpressionUtil.createExpression(z3ContextManager, methodName, parameters);
            }
        }
        // The same result instance is handed to the queued ReflectionCallExpressionCreator and
        // returned, so whatever that creator later sets on it is seen by the caller that holds it.
        if (!couldCreateExpressionCreator && !errorCallingReflection &&
                RealMethodCallerUtil.areAllParametersSupportedForReflectionSecondCheck(null, parameters, valueExpectedToBeReturned)) {
            List<Value> parameterValues = parameters.stream().map(methodParameter -> methodParameter.getParserStackValue().getRealValue()).toList();
            CreateExpressionForStaticCallResult createExpressionForStaticCallResult = new CreateExpressionForStaticCallResult(false);
            z3ContextManager.createExpression(new ReflectionCallExpressionCreator(staticClassName,
                    null, methodName, parameterValues, valueExpectedToBeReturned, createExpressionForStaticCallResult, methodPathBuilderContext.getClassName()));
            return createExpressionForStaticCallResult;
        }
        // JUnit assertions with lambda arguments have their lambda bodies processed; the result
        // then reports only whether a creator succeeded.
        if (isJunitAssertionsWithLambdaParameters(staticClassName, parameters)) {
            processInvokeDynamicParameters(methodPathBuilderContext, parameters);
            return new CreateExpressionForStaticCallResult(couldCreateExpressionCreator);
        } else if (couldCreateExpressionCreator) {
            return new CreateExpressionForStaticCallResult(true);
        } else if (isClassToIgnoreCreationOfDependencyCall(staticClassName) && !isEnumWithUnknownMethod(staticClassName, methodName)) {
            if (!errorCallingReflection) {
                MethodCallInstructionUtil.includeUnknownContentForParameters(parameters);
                processInvokeDynamicParameters(methodPathBuilderContext, parameters);
            }
            String targetMethod = getTargetMethod(methodPathBuilderContext);
            z3ContextManager.markCouldNotCreateSomeExpressionCreator(staticClassName, methodName, parameters,
                    valueExpectedToBeReturned, targetMethod);
        }
        // Also the result for a class on no ignore list when nothing could be created; no failure
        // is recorded in that case.
        return new CreateExpressionForStaticCallResult(false);
    }

    /**
     * @param staticClassName the static class on which the method was called
     * @param parameters      the parameters of the static method call
     * @return true if the call is on JUnit Assertions and a parameter uses a lambda
     */
    static boolean isJunitAssertionsWithLambdaParameters(String staticClassName, List<MethodParameter> parameters) {
        // Only org.junit.jupiter.api.Assertions counts, and only when at least one parameter's
        // stack value is an invokedynamic value.
        return "org.junit.jupiter.api.Assertions".equals(staticClassName) && parameters.stream()
                .anyMatch(methodParameter -> methodParameter.getParserStackValue().isInvokeDynamicStackValue());
    }

    /**
     * True only for enum types whose called method is neither "of" nor "values"; for example
     * valueOf on an enum gives true, while values gives false.
     */
    private static boolean isEnumWithUnknownMethod(String staticClassName, String methodName) {
        if (!TypeUtil.isEnum(staticClassName)) {
            return false;
        }
        return !"of".equals(methodName) && !"values".equals(methodName);
    }

    /**
     * Handles the method call behind each lambda passed as a parameter.
     */
    private static void processInvokeDynamicParameters(MethodPathBuilderContext methodPathBuilderContext,
                                                       List<MethodParameter> parameters) {
        // Keeps only lambda parameters whose implementing call instruction was resolved, then has
        // the instruction handler factory run each one in parameter order, as if the lambda body
        // were called in place.
        List<InvokeDynamicStackValue> invokeDynamicStackValues = parameters.stream()
                .filter(methodParameter -> methodParameter.getParserStackValue().isInvokeDynamicStackValue())
                .map(methodParameter -> getInvokeDynamicStackValue(methodParameter.getParserStackValue()))
                .filter(invokeDynamicStackValue -> invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction() != null)
                .toList();
        if (!invokeDynamicStackValues.isEmpty()) {
            invokeDynamicStackValues.forEach(invokeDynamicStackValue -> InstructionHandlerFactory.handle(methodPathBuilderContext,
                    invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction()));
        }
    }

    /**
     * Returns true when the call was settled through lambda handling. It first tries the stream,
     * Optional and collection-forEach handlers. It then sends back to the normal creators calls on
     * OBJECT receivers, Optional.orElseThrow and JDK types outside java.util.function. Finally it
     * runs the implementing calls of lambda arguments and of a lambda receiver. The suppressions
     * silence several static-analysis warnings.
     */
    @SuppressWarnings({"java:S3776", "java:S1872", "java:S6937", "java:S3740"})
    private static boolean treatMethodCallToInvokeDynamic(MethodPathBuilderContext methodPathBuilderContext,
                                                          MethodCallInstruction methodCallInstruction,
                                                          StackValue stackValue, String methodName,
                                                          List<MethodParameter> parameters,
                                                          Value valueExpectedToBeReturned) {
        boolean handled = false;
        // forEach on a collection is handled by following its lambda over the collection's
        // elements.
        if (methodName.equals("forEach") && TypeUtil.isCollection(stackValue.getClassType())) {
            handled = new IterableForEachHandler().handle(methodPathBuilderContext, methodCallInstruction, stackValue);
        } else if (TypeUtil.isStream(stackValue.getClassType())) {
            // The method name is mapped to a branching-method constant; names with no matching
            // case leave handled false and fall through to the checks below.
            switch (BranchingExpressionMethods.getBranchingExpressionMethod(methodName)) {
                case ALL_MATCH:
                    handled = new StreamAnyOrAllOrNoneMatchHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned, StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE.ALL_MATCH);
                    break;
                case ANY_MATCH:
                    handled = new StreamAnyOrAllOrNoneMatchHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned, StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE.ANY_MATCH);
                    break;
                case NONE_MATCH:
                    handled = new StreamAnyOrAllOrNoneMatchHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned, StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE.NONE_MATCH);
                    break;
                case COLLECT:
                    handled = new StreamCollectHandler().handle(methodPathBuilderContext, methodCallInstruction, stackValue,
                            valueExpectedToBeReturned);
                    break;
                // forEach and forEachOrdered share one handler, as do findFirst with findAny and
                // max with min below.
                case FOR_EACH:
                case FOR_EACH_ORDERED:
                    handled = new StreamForEachHandler().handle(methodPathBuilderContext, methodCallInstruction, stackValue,
                            valueExpectedToBeReturned);
                    break;
                case DROP_WHILE:
                    handled = new StreamDropWhileHandler().handle(methodPathBuilderContext, methodCallInstruction, stackValue,
                            valueExpectedToBeReturned);
                    break;
                case FLAT_MAP:
                    handled = new StreamFlatMapHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, parameters, valueExpectedToBeReturned);
                    break;
                case MAX:
                case MIN:
                    handled = new StreamMaxOrMinHandler().handle(methodPathBuilderContext, methodCallInstruction, stackValue,
                            parameters, valueExpectedToBeReturned);
                    break;
                case MAP:
                    handled = new StreamMapHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case FILTER:
                    handled = new StreamFilterHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case FIND_FIRST:
                case FIND_ANY:
                    handled = new StreamFindFirstHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case LIMIT:
                    handled = new StreamLimitHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, parameters, valueExpectedToBeReturned);
                    break;
                case SKIP:
                    handled = new StreamSkipHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, parameters, valueExpectedToBeReturned);
                    break;
                case DISTINCT:
                    handled = new StreamDistinctHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case TAKE_WHILE:
                    handled = new StreamTakeWhileHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case TO_ARRAY:
                    handled = new StreamToArrayHandler().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                default:
                    // do nothing
            }
        } else if (TypeUtil.isOptional(stackValue.getClassType())) {
            // Optional methods that take a lambda or supplier each have their own creator; other
            // Optional methods fall through.
            switch (methodName) {
                case "ifPresent":
                    handled = new OptionalIfPresentExpressionCreator().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue);
                    break;
                case "map":
                    handled = new OptionalMapExpressionCreator().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case "flatMap":
                    handled = new OptionalFlapMapExpressionCreator().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case "orElseGet":
                    handled = new OptionalOrElseGetExpressionCreator().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case "orElseThrow":
                    handled = new OptionalOrElseThrowExpressionCreator().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                case "filter":
                    handled = new OptionalFilterExpressionCreator().handle(methodPathBuilderContext, methodCallInstruction,
                            stackValue, valueExpectedToBeReturned);
                    break;
                default:
                    // do nothing
            }
        } else if (TypeUtil.isFromJavaFunctionPackage(stackValue.getClassType()) &&
                TypeUtil.isFromJavaFunctionPackage(valueExpectedToBeReturned.getValueType())) {
            // A functional-interface receiver whose expected return is also a functional type is
            // composing lambdas rather than calling one, so the normal creators handle it.
            return false;
        }
        if (handled) {
            return true;
        }
        // Because of operator precedence this reads: a real value exists and at least one of the
        // following holds. The receiver is OBJECT and the call is not MockedStatic.when; or the
        // receiver is an OPTIONAL and the call is orElseThrow; or the receiver is a JDK type
        // outside java.util.function. Any of these sends the call back to the normal creators.
        if (stackValue.getRealValue() != null && (stackValue.getRealValue().getIxnevioType() == IxnevioType.OBJECT &&
                !("org.mockito.MockedStatic".equals(stackValue.getClassType())
                        && "when".equals(methodName)) ||
                stackValue.getRealValue().getIxnevioType() == IxnevioType.OPTIONAL && methodName.equals("orElseThrow") ||
                stackValue.getClassType().startsWith(JAVA_PACKAGE) && !stackValue.getClassType().startsWith(JAVA_UTIL_FUNCTION))) {
            return false;
        }
        // Lambda arguments are read from the instruction's own parameters. The list is appended to
        // below, which is why it is collected rather than built with Stream.toList(), whose result
        // is unmodifiable.
        List<InvokeDynamicStackValue> invokeDynamicStackValues = methodCallInstruction.getParameters().stream()
                .filter(methodParameter -> methodParameter.getParserStackValue().isInvokeDynamicStackValue())
                .map(methodParameter -> getInvokeDynamicStackValue(methodParameter.getParserStackValue()))
                .filter(invokeDynamicStackValue -> invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction() != null)
                .collect(Collectors.toList());
        // When the receiver itself is a lambda, its implementing call first takes the real values
        // of this call's arguments, and the receiver's invokedynamic value is added to those to
        // run.
        MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction = findMethodCallInstructionForInvokeDynamic(stackValue);
        if (methodCallInstructionForInvokeDynamicInstruction != null) {
            adjustMethodInputParameters(methodCallInstructionForInvokeDynamicInstruction, parameters, methodPathBuilderContext);
            // The receiver's invokedynamic value goes last, so lambda arguments are handled before
            // the receiver's own body.
            invokeDynamicStackValues.add(stackValue.getInvokeDynamicStackValue());
        }
        // Every collected lambda body is run through the instruction handler factory; having any
        // of them is enough to count the call as handled.
        if (!invokeDynamicStackValues.isEmpty()) {
            invokeDynamicStackValues.forEach(invokeDynamicStackValue -> InstructionHandlerFactory.handle(methodPathBuilderContext,
                    invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction()));
            return true;
        }
        return false;
    }

    /**
     * Returns the implementing call behind a lambda receiver, or null when the value is null or
     * not an invokedynamic value. A direct InvokeDynamicStackValue is read as it is, while other
     * stack values are asked for the invokedynamic value they wrap.
     */
    private static MethodCallInstruction findMethodCallInstructionForInvokeDynamic(StackValue stackValue) {
        if (stackValue == null) {
            return null;
        }
        if (stackValue.isInvokeDynamicStackValue()) {
            if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
                return invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
            }
            InvokeDynamicStackValue invokeDynamicStackValue = stackValue.getInvokeDynamicStackValue();
            return invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
        } else {
            return null;
        }
    }

    /**
     * Copies each argument's real value into the matching parameter of the lambda's implementing
     * call, position by position. With 2 lambda parameters and 2 arguments, argument 0 feeds
     * parameter 0 and argument 1 feeds parameter 1. With 1 and 2, the mismatch is recorded with
     * both counts and nothing is copied.
     */
    private static void adjustMethodInputParameters(MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction,
                                                    List<MethodParameter> parameters, MethodPathBuilderContext methodPathBuilderContext) {
        List<MethodParameter> methodCallInstructionForInvokeDynamicInstructionParameterList = methodCallInstructionForInvokeDynamicInstruction.getParameters();
        int invokeDynamicParameters = methodCallInstructionForInvokeDynamicInstructionParameterList.size();
        int methodParameters = parameters.size();
        if (invokeDynamicParameters != methodParameters) {
            methodPathBuilderContext.getZ3ContextManager()
                    .markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.FUNCTIONAL_INTERFACE_AS_INVOKE_DYNAMIC_PARAMETER_MISMATCH, invokeDynamicParameters, methodParameters);
            return;
        }
        // so the real method will use the real value directly from this parameters
        IntStream.range(0, invokeDynamicParameters)
                .forEach(i -> {
                    // Pairing is purely by index, which relies on the equal sizes checked above.
                    MethodParameter methodParameterLambda = methodCallInstructionForInvokeDynamicInstructionParameterList.get(i);
                    MethodParameter methodParameter = parameters.get(i);
                    methodParameterLambda.getParserStackValue().setRealValue(methodParameter.getParserStackValue().getRealValue());
                });
    }
}
