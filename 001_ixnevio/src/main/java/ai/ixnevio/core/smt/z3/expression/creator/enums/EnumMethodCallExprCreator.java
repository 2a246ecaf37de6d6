/*
 * Models an instance method call on an enum value. When the receiver and all parameters are known,
 * the real method is invoked by reflection and its return is stored. Otherwise the call is
 * replayed on enum constants, and an OR constraint ties each constant's ordinal to the return it
 * produced. Later solver passes refine this: the second check pins the return and receiver to the
 * model's choice or reruns calls with suggested parameters, and the third reruns them for all
 * constants.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.common.reflection.MethodInvokerResult;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.ReflectionCallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumExprManager;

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
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnumMethodCallExprCreator implements MoreCheckExpressionCreator
{
    private final Value localVariable;
    private final String methodName;
    private final List<Value> parameters;
    private final Value returnValue;
    /**
     * Handed to ReflectionCallExpressionCreator.getAllParametersWithSuggestion on the second and
     * third checks; this class only creates it and never reads it itself.
     */
    private final Map<String, Expr<SeqSort<IntSort>>> lastExpressionMap;
    /**
     * Maps each constant name to the value the real method returned for it. It is rebuilt by every
     * adjustExpectations call and is null before the first; constants whose call failed are
     * absent.
     */
    private Map<String, Object> enumMethodResultMap;
    private boolean isNecessaryMoreCheck;
    /**
     * Set by create and read in the second check, to choose between matching the model's return
     * value and rerunning the calls with suggested parameters.
     */
    private boolean parametersAreFilled;

    public EnumMethodCallExprCreator(Value localVariable, String methodName, List<Value> parameters, Value returnValue)
    {
        this.lastExpressionMap = new HashMap<>();
        this.localVariable = localVariable;
        this.methodName = methodName;
        this.parameters = parameters;
        this.returnValue = returnValue;
    }

    @Override
    public boolean create(Z3ContextManager ctxManager)
    {
        // allMatch on an empty list is true, so a method without parameters counts as fully
        // filled.
        parametersAreFilled = parameters.stream().allMatch(Value::isFilled);
        if (localVariable.isFilled() && parametersAreFilled)
        {
            log.debug("localVariable content: {}", localVariable.getContentValue());
            MethodInvokerResult methodCallResult = getMethodCallResult(localVariable.getValueType(),
                    localVariable.getContentValue().toString(), parameters);
            // A failed invocation leaves returnValue untouched, and no further check is requested.
            if (methodCallResult.isHadSuccess())
            {
                returnValue.setContent(RegularContent.create(methodCallResult.getMethodInvokerReturn()));
            }
        } else
        {
            // Expectations can be built now only when the parameters are known, since each
            // constant is called with their real contents.
            isNecessaryMoreCheck = true;
            if (parametersAreFilled)
            {
                adjustExpectations(ctxManager, parameters, null);
            }
        }

        return true;
    }

    /**
     * Fills enumMethodResultMap by calling the real method with the given parameters, for every
     * constant when enumConstant is null or else for that one constant, and then turns the map
     * into the OR constraint.
     */
    private void adjustExpectations(Z3ContextManager ctxManager, List<Value> parametersFilled, String enumConstant)
    {
        enumMethodResultMap = new HashMap<>();
        if (enumConstant == null)
        {
            String[] enumConstNames = ClassUtil.getEnumConstantNames(localVariable.getValueType());
            // Example: with constants A and B, where the call returns 1 for A and 5 for B, the map
            // becomes {A=1, B=5}.
            for (String constName : enumConstNames)
            {
                MethodInvokerResult methodCallResult = getMethodCallResult(localVariable.getValueType(), constName, parametersFilled);

                if (methodCallResult.isHadSuccess())
                {
                    enumMethodResultMap.put(constName, methodCallResult.getMethodInvokerReturn());
                }
            }
        } else
        {
            MethodInvokerResult methodCallResult = getMethodCallResult(localVariable.getValueType(), enumConstant, parametersFilled);

            if (methodCallResult.isHadSuccess())
            {
                enumMethodResultMap.put(enumConstant, methodCallResult.getMethodInvokerReturn());
            }
        }

        addConstrainsToZ3Context(ctxManager);
    }

    @Override
    public boolean isNecessaryMoreCheck()
    {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model)
    {
        // With known parameters the map built in create is already present, so only the model's
        // return value has to be matched back to a constant.
        if (parametersAreFilled)
        {
            adjustValuesWithSuggestions(z3ContextManager, model);
        } else
        {
            List<Value> allParametersWithSuggestion = ReflectionCallExpressionCreator.getAllParametersWithSuggestion(parameters,
                    lastExpressionMap, z3ContextManager, model);

            String enumConstant = null;

            // A symbolic receiver is fixed to the model's choice. Its evaluated value is read as
            // an ordinal, turned into a constant name, and pinned by an equality. If the value is
            // not an Integer, enumConstant stays null and every constant is tried.
            if (!localVariable.isFilled())
            {
                Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(localVariable);
                Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
                Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);
                if (valueReturned instanceof Integer valueEvaluatedAsInteger)
                {
                    enumConstant = z3ContextManager.getEnumExprManager().convertOrdinalToValue(localVariable.getValueType(),
                            valueEvaluatedAsInteger);

                    Value instanceValueCopy = ExpressionCreatorUtil.copyValue(localVariable, enumConstant);
                    z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(expressionForValue,
                            z3ContextManager.createExpressionForValue(instanceValueCopy, false)));
                }
            }

            adjustExpectations(z3ContextManager, allParametersWithSuggestion, enumConstant);
        }
    }

    /**
     * Looks up which constant produced the model's return value. Continuing the example, a return
     * of 5 picks B, so the return is fixed to 5 and the receiver to B. When several constants gave
     * that value, HashMap order decides; when none did, nothing is added.
     */
    private void adjustValuesWithSuggestions(Z3ContextManager z3ContextManager, Model model)
    {
        Expr<? extends Sort> returnExpression = z3ContextManager.createExpressionForValue(returnValue);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(returnExpression, true);
        Object valueReturned = z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression, returnValue);

        log.debug("Value returned: {}", valueReturned);
        String enumConstant = enumMethodResultMap.entrySet().stream()
                .filter(e -> Objects.equals(e.getValue(), valueReturned))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);

        if (enumConstant != null)
        {

            Context context = z3ContextManager.getContext();
            Value newReturnValue = ExpressionCreatorUtil.copyValue(returnValue, valueReturned);
            z3ContextManager.addConstraint(context.mkEq(returnExpression,
                    z3ContextManager.createExpressionForValue(newReturnValue, false)));

            // ensure that localVariable is at enumConstant
            Value newLocalVariable = ExpressionCreatorUtil.copyValue(localVariable, RegularContent.create(enumConstant));
            Expr value1Expr = z3ContextManager.createExpressionForValue(newLocalVariable, false);
            Expr value2Expr = z3ContextManager.createExpressionForValue(localVariable);

            // Either expression may be null; the receiver equality is then left out while the
            // return constraint stays.
            if (value1Expr != null && value2Expr != null)
            {
                z3ContextManager.addConstraint(context.mkEq(value1Expr, value2Expr));
            }
        }
    }

    /**
     * Unlike the second check, the receiver is never pinned here: suggested parameters recompute
     * results for all constants, and a fresh OR constraint is added.
     */
    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model)
    {
        List<Value> allParametersWithSuggestion = ReflectionCallExpressionCreator.getAllParametersWithSuggestion(parameters,
                lastExpressionMap, z3ContextManager, model);

        adjustExpectations(z3ContextManager, allParametersWithSuggestion, null);
    }

    /**
     * Resolves the constant by name in the loaded enum class and invokes the method without
     * writing any Value content, leaving the caller to store the return.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private MethodInvokerResult getMethodCallResult(String valueType, String enumConstant, List<Value> parameters)
    {
        Class enumType = TypeUtil.loadClass(valueType);
        Object instanceObject;
        try
        {
            instanceObject = Enum.valueOf(enumType, enumConstant);
        } catch (IllegalArgumentException ex)
        {
            // A name that is not a constant of the class is logged and reported as a failed call,
            // so callers skip it.
            log.warn("Could not get enum value " + enumConstant, ex);
            return new MethodInvokerResult(null, false);
        }

        return RealMethodCallerUtil.callRealMethodWithoutSettingContent(valueType, instanceObject, methodName, parameters);
    }

    /**
     * Builds one disjunct per successful constant. For {A=1, B=5} the constraint is (receiver =
     * ord A and return = 1) or (receiver = ord B and return = 5), which also rules out constants
     * whose call failed.
     */
    private void addConstrainsToZ3Context(Z3ContextManager ctxManager)
    {
        Context context = ctxManager.getContext();
        EnumExprManager enumExprManager = ctxManager.getEnumExprManager();
        Expr<? extends Sort> returnExpression = ctxManager.createExpressionForValue(returnValue);

        IntExpr expressionForEnum = enumExprManager.createEnumExpr(localVariable.getValueType(), localVariable);

        // Without an integer expression for the receiver no constraint can be built, so the call
        // stays unconstrained.
        if (expressionForEnum == null)
        {
            return;
        }

        List<BoolExpr> orExpressions = new ArrayList<>();
        for (Map.Entry<String, Object> entry : enumMethodResultMap.entrySet())
        {
            Value newReturnValue = ExpressionCreatorUtil.copyValue(returnValue, entry.getValue());
            IntExpr ordinalExpressionFromEnumConstant = enumExprManager.getOrdinalExpressionFromEnumConstant(
                    localVariable.getValueType(), entry.getKey());
            if (ordinalExpressionFromEnumConstant == null)
            {
                continue;
            }
            orExpressions.add(context.mkAnd(context.mkEq(expressionForEnum,
                            ordinalExpressionFromEnumConstant),
                    context.mkEq(returnExpression,
                            ctxManager.createExpressionForValue(newReturnValue, false))));
        }

        // An empty map, for instance when every call failed, adds no constraint at all.
        if (!orExpressions.isEmpty())
        {
            ctxManager.addConstraint(context.mkOr(orExpressions.toArray(new BoolExpr[0])));
        }
    }
}
