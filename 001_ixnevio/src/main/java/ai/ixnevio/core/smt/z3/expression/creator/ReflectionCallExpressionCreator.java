/*
 * Models a call to a real method made through reflection as two solver checks. In create,
 * expressions are built for unfilled parameters and for a non-object instance, the current last
 * sequence expression of each basic-type array parameter is kept in lastExpressionMap, and the
 * instance and the expected return are flagged for a second check. In the second check, values are
 * read from the model and pinned as equalities onto copies of the parameters and instance, the
 * real method is invoked with those copies, and the expected return is constrained to the real
 * result, or to its length for sequences. Most failures are reported only when the static-call
 * result does not allow mocking the method instead; a third check always makes the expected return
 * unsolvable.
 */
package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.common.reflection.MethodInvokerResult;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.CreateExpressionForStaticCallResult;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;
import ai.ixnevio.core.smt.z3.expression.ValueObjectConversionUtil;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/*
 * Expressions for the reflection call's parameters are created in the first check;
 * in the second check the real method is called with the values from the model
 * and its result is constrained against the expected return value.
 * */
@Slf4j
public class ReflectionCallExpressionCreator implements MoreCheckExpressionCreator {
    private final String className;
    private final Value instanceValue;
    private final String methodName;
    private final List<Value> parameterValues;
    /**
     * Flagged in create and, in the second check, compared or constrained against what the real
     * method returned.
     */
    private final Value valueExpectedToBeReturned;
    /**
     * May be null; when present it receives whether the real result can be used and decides,
     * through isCanMockStaticMethod, whether a failed call is reported.
     */
    private final CreateExpressionForStaticCallResult createExpressionForStaticCallResult;
    private final String targetClassName;

    /*
     * Parameters are processed twice, once when creating the Expr and once in the second check,
     * so the last expression from the first pass is kept for the second one
     * */
    private final Map<String, Expr<SeqSort<IntSort>>> lastExpressionMap; // Map of Value UUID to the last expression to be used during call

    /**
     * lastExpressionMap starts empty and is filled by create, so create must run before
     * addConstraintsForSecondCheck for array parameters to be evaluated.
     */
    public ReflectionCallExpressionCreator(String className, Value instanceValue, String methodName,
                                          List<Value> parameterValues, Value valueExpectedToBeReturned, CreateExpressionForStaticCallResult createExpressionForStaticCallResult, String targetClassName) {
        this.className = className;
        this.instanceValue = instanceValue;
        this.methodName = methodName;
        this.parameterValues = parameterValues;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
        this.createExpressionForStaticCallResult = createExpressionForStaticCallResult;
        this.targetClassName = targetClassName;
        this.lastExpressionMap = new HashMap<>();
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // Filled parameters need no expression; they are passed to the real call as they are.
        parameterValues.stream().filter(value -> !value.isFilled())
                .forEach(value -> {
                    z3ContextManager.createExpressionForValue(value);
                    // The last expression is recorded now because creating the sequence
                    // expressions again in the second check may give a different last expression.
                    if (TypeUtil.isArrayBasicType(value.getValueType())) {
                        lastExpressionMap.put(value.getUuid(), z3ContextManager.createSequenceValueExpressions(value).getLastExpression());
                    }
                });
        // OBJECT instances get no expression here; the second check converts them straight to an
        // object.
        if (instanceValue != null && !instanceValue.isFilled() && instanceValue.getIxnevioType() != IxnevioType.OBJECT) {
            z3ContextManager.createExpressionForValue(instanceValue);
        }
        if (instanceValue != null) {
            instanceValue.setNeedReflectionSecondCheck(true);
        }
        if (valueExpectedToBeReturned != null) {
            valueExpectedToBeReturned.setNeedReflectionSecondCheck(true);
        }

        // Nothing here can fail, so the result is always true.
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        // Always true, so the second check runs once a first model exists.
        return true;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        // Unfilled parameters come back as copies holding model values, while the original Value
        // objects keep their state.
        List<Value> parameterValuesCopy = getAllParametersWithSuggestion(parameterValues, lastExpressionMap, z3ContextManager, model);

        Object instanceObject = null;
        if (instanceValue != null) {
            // Only unfilled instances of a type other than OBJECT or UNKNOWN are read from the
            // model; the equality added below pins the instance to that value so later models stay
            // consistent with the object used for the call.
            if (!instanceValue.isFilled() && instanceValue.getIxnevioType() != IxnevioType.OBJECT
                    && instanceValue.getIxnevioType() != IxnevioType.UNKNOWN) {
                Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(instanceValue);
                if (expressionForValue != null) {
                    Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
                    Object valueReturned = z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression, instanceValue);
                    Value instanceValueCopy = ExpressionCreatorUtil.copyValue(instanceValue, valueReturned);
                    z3ContextManager.addConstraint(context.mkEq(expressionForValue,
                            z3ContextManager.createExpressionForValue(instanceValueCopy, false)));
                    instanceObject = ValueObjectConversionUtil.convertValueToObjectCatchingException(instanceValueCopy);
                } else {
                    instanceObject = ValueObjectConversionUtil.convertValueToObjectOrCreateDefault(instanceValue);
                }
            } else {
                instanceObject = ValueObjectConversionUtil.convertValueToObjectOrCreateDefault(instanceValue);
            }
        }

        // Filled parameters, and those without an expression, are the original objects, so their
        // flag is cleared too.
        parameterValuesCopy.forEach(value -> value.setNeedReflectionSecondCheck(false));

        /*
         * Now that we have all values needed to call the reflection
         * */
        if (RealMethodCallerUtil.allParametersFilledFor2ndCallReflection(parameterValuesCopy)) {
            handleAllParametersFilled2ndCallReflection(z3ContextManager, instanceObject, parameterValuesCopy);
        } else {
            // only a failure when the method can't be mocked statically instead
            if (createExpressionForStaticCallResult == null || !createExpressionForStaticCallResult.isCanMockStaticMethod()) {
                z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.REFLECTION_CALL_FAILURE,
                        className, methodName);
            }
        }
    }

    private void handleAllParametersFilled2ndCallReflection(Z3ContextManager z3ContextManager, Object instanceObject, List<Value> parameterValuesCopy) {
        Context context = z3ContextManager.getContext();
        // Invokes the real method on the converted instance with the copied parameters.
        MethodInvokerResult methodInvokerResult
                = RealMethodCallerUtil.callRealMethodWithoutSettingContent(className, instanceObject, methodName, parameterValuesCopy);
        if (!methodInvokerResult.isHadSuccess()) {
            // only a failure when the method can't be mocked statically instead
            if (createExpressionForStaticCallResult == null || !createExpressionForStaticCallResult.isCanMockStaticMethod()) {
                z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.REFLECTION_CALL_FAILURE,
                        className, methodName);
            }
        } else if (RealMethodCallerUtil.isNotValidReturnFromReflectionCall(className, methodName, parameterValues,
                targetClassName, methodInvokerResult)) {
            z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.REFLECTION_CALL_FAILURE,
                    className, methodName);
        } else if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.VOID
                || valueExpectedToBeReturned.getIxnevioType() == IxnevioType.NULL) {
        /*
          A void or null expected return adds no constraint
         * */
        } else {
            // Only a non-null static-call result makes a null real return end the method with
            // changeResult(false) and no constraint.
            if (createExpressionForStaticCallResult != null
                    && methodInvokerResult.getMethodInvokerReturn() == null) {
            /*
             * returning null would be allowed and it wouldn't make it unsat but
             * it wouldn't make sense to allow to mock it since having a null return would always cause an exception
             * */
                createExpressionForStaticCallResult.changeResult(false);
                return;
            }
            boolean canCallReflection = true;
            Expr<? extends Sort> returnExpression = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
            // Without a scalar expression the return is treated as content: it is set from the
            // real result, then only the sequence length is constrained.
            if (returnExpression == null) {
                ValueObjectConversionUtil.setReturnValueContentBasedOnRealMethodCall(className, instanceValue, methodName, parameterValuesCopy,
                        methodInvokerResult.getMethodInvokerReturn(), valueExpectedToBeReturned, createExpressionForStaticCallResult);

                SequenceValueExpressions sequenceValueExpressions =
                        z3ContextManager.getSequenceValueExpressions(valueExpectedToBeReturned);
                if (sequenceValueExpressions != null) {
                    canCallReflection = checkCanCallReflectionForSequenceValueExpression(z3ContextManager,
                            sequenceValueExpressions, context);
                }
            } else {
                // The copy holds the real result; its fresh expression is equated with the
                // return's expression below.
                Value newReturnValue = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned,
                        methodInvokerResult.getMethodInvokerReturn());
                Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(newReturnValue, false);
                if (expressionForValue != null) {
                    canCallReflection = checkCanCallReflectionForExpression(z3ContextManager, context, returnExpression, expressionForValue);
                }
            }

            // Records whether the real result's constraint was accepted.
            if (createExpressionForStaticCallResult != null) {
                createExpressionForStaticCallResult.changeResult(canCallReflection);
                /*
                 * The result of the real call can't be satisfied;
                 * if the method can't be mocked either, the return value is made unsolvable
                 * */
                if (!canCallReflection && !createExpressionForStaticCallResult.isCanMockStaticMethod()) {
                    z3ContextManager.makeUnsolvable(valueExpectedToBeReturned);
                }
            }
        }
    }

    /**
     * @return false if the constraint would make the solver unsatisfiable, otherwise adds it and returns true
     * */
    private boolean checkCanCallReflectionForExpression(Z3ContextManager z3ContextManager, Context context, Expr<? extends Sort> returnExpression, Expr<? extends Sort> expressionForValue) {
        // If the real method returned 5, the constraint is returnExpression == 5.
        BoolExpr boolExpr = context.mkEq(returnExpression, expressionForValue);
        // Without a static-call result the equality is added even when it conflicts, leaving the
        // conflict to the solver.
        if (createExpressionForStaticCallResult != null && z3ContextManager.wouldMakeSolverUnsatisfiable(boolExpr)) {
            return false;
        } else {
            z3ContextManager.addConstraint(boolExpr);
            return true;
        }
    }

    private boolean checkCanCallReflectionForSequenceValueExpression(Z3ContextManager z3ContextManager, SequenceValueExpressions sequenceValueExpressions, Context context) {
        // Size stays 0 when the suggested content is neither array nor collection, so the length
        // is then constrained to zero; suggested ArrayContent with 3 values gives length(last) ==
        // 3.
        int size = 0;
        if (valueExpectedToBeReturned.getSuggestedContent() instanceof ArrayContent arrayContent) {
            size = arrayContent.getValues().size();
        } else if (valueExpectedToBeReturned.getSuggestedContent() instanceof CollectionContent collectionContent) {
            size = collectionContent.getValues().size();
        }

        Expr<SeqSort<IntSort>> lastExpression = sequenceValueExpressions.getLastExpression();
        IntExpr intExpr = context.mkLength(lastExpression);
        BoolExpr boolExpr = context.mkEq(intExpr, context.mkInt(size));
        if (createExpressionForStaticCallResult != null && z3ContextManager.wouldMakeSolverUnsatisfiable(boolExpr)) {
            return false;
        } else {
            z3ContextManager.addConstraint(boolExpr);
            return true;
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        /*
         * This expr creator can't have a third check
         * */
        z3ContextManager.makeUnsolvable(valueExpectedToBeReturned);
    }

    /**
     * Creating the parameter expressions again may give a different content, so the previous content is set on copies
     * */
    public static List<Value> getAllParametersWithSuggestion(List<Value> parameterValues, Map<String, Expr<SeqSort<IntSort>>> lastExpressionMap,
                                                             Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        // The list keeps the order of parameterValues, so positions still match the method's
        // parameters.
        return parameterValues.stream().map(parameter -> {
            if (parameter.isFilled()) {
                return parameter;
            } else {
                if (TypeUtil.isArrayBasicType(parameter.getValueType())) {
                    // Basic-type arrays are read through the recorded sequence expression instead
                    // of a single expression.
                    return handleArrayBasicTypeCase(lastExpressionMap, z3ContextManager, model, parameter);
                }
                Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(parameter);
                if (expressionForValue != null) {
                    Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
                    Object valueReturned = z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression, parameter);
                    log.debug("Value evaluated: {}", valueReturned);
                    Value parameterCopy = ExpressionCreatorUtil.copyValue(parameter, valueReturned);
                    // The equality pins the parameter to the value the real call will use, so
                    // later checks cannot move it.
                    z3ContextManager.addConstraint(context.mkEq(expressionForValue,
                            z3ContextManager.createExpressionForValue((parameterCopy), false)));
                    return parameterCopy;
                } else {
                    // No expression exists, so the parameter is returned unfilled and may keep
                    // allParametersFilledFor2ndCallReflection from passing.
                    return parameter;
                }
            }
        }).toList();
    }

    private static Value handleArrayBasicTypeCase(Map<String, Expr<SeqSort<IntSort>>> lastExpressionMap,
                                                  Z3ContextManager z3ContextManager, Model model, Value parameter) {
        // The copy is what the real call receives; an existing suggested content is used without
        // consulting the model.
        Value parameterCopy = parameter.copy();
        if (parameter.getSuggestedContent() != null) {
            parameterCopy.setContent(parameter.getSuggestedContent());
        } else {
            SequenceValueExpressions arraySequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(parameter);
            // The current last expression is kept so it can be restored after evaluation.
            Expr<SeqSort<IntSort>> backupLastExpression = arraySequenceValueExpressions.getLastExpression();
            Expr<SeqSort<IntSort>> lastExpression = lastExpressionMap.get(parameter.getUuid());
            // Without an entry from create the copy is returned with its content unchanged.
            if (lastExpression == null) {
                log.warn("Missing last-expression from value " + parameter);
                return parameterCopy;
            }
            // Evaluating against the last expression from create reads the same sequence the first
            // model solved.
            arraySequenceValueExpressions.setLastExpression(lastExpression);
            z3ContextManager.evaluateCollection(model, new ArrayList<>(), arraySequenceValueExpressions);
            // Restoring keeps later expressions built on this sequence unaffected by the
            // evaluation.
            arraySequenceValueExpressions.setLastExpression(backupLastExpression);

            // The content is taken from the parameter's suggested content as it stands after
            // evaluateCollection.
            parameterCopy.setContent(parameter.getSuggestedContent());
        }
        return parameterCopy;
    }
}
