/*
 * Models a call of any method on an enum value by running the method through reflection on real
 * enum constants and feeding the results back into Z3. If the receiver and all arguments are
 * concrete, the result is computed at once; otherwise create flags a follow-up check. The
 * follow-up steps take a solver model, read the unknown receiver or arguments from it, and call
 * the method on candidate constants. They then assert that the receiver's ordinal and the result
 * together match one observed constant-result pair. The per-constant results map is shared between
 * these steps and replaced each time results are collected.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import static ai.ixnevio.core.smt.z3.expression.creator.util.ValueContentUtil.withRegularContent;

import ai.ixnevio.core.common.reflection.ReflectionResult;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.ReflectionValueFiller;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.ReflectionCallCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumEncoder;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnumMethodExpressionCreator implements MoreCheckExpressionCreator {

    private final Value variable;
    private final String methodName;
    private final List<Value> arguments;
    private final Value result;
    /**
     * Maps each constant name to the method's result for it. Constants whose call gives no value
     * are left out.
     */
    private Map<String, Object> resultsByConstant;
    /**
     * Set when create finds an unknown receiver or argument; it is reported through
     * isNecessaryMoreCheck.
     */
    private boolean needsMoreCheck;
    /**
     * Records whether all arguments were concrete at create time, which decides the path the
     * second check takes.
     */
    private boolean argumentsFilled;
    /**
     * Passed to ReflectionCallCreator.evaluateArguments on the second and third checks. It lives
     * as long as the creator, so anything stored in it is kept between checks.
     */
    private final Map<String, Expr<SeqSort<IntSort>>> expressionCache = new HashMap<>();

    public EnumMethodExpressionCreator(Value variable, String methodName, List<Value> arguments, Value result) {
        this.variable = variable;
        this.methodName = methodName;
        this.arguments = arguments;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        argumentsFilled = arguments.stream()
                .allMatch(Value::isFilled);
        // When everything is concrete, the method runs on the named constant. Its return, if any,
        // becomes the result; a call with no value leaves the result untouched but still reports
        // success.
        if (variable.isFilled() && argumentsFilled) {
            log.debug("localVariable content: {}", variable.getContentValue());
            ReflectionResult returnValue = invokeEnumMethod(classLoader, variable.getValueType(), variable.getContentValue().toString(), arguments);
            if (returnValue.hasValue()) {
                result.setContent(RegularContent.create(returnValue.getValue()));
            }
            return true;
        } else {
            // Here the receiver or some argument is unknown.
            needsMoreCheck = true;

            // If the arguments are concrete, then only the receiver is unknown. Every constant can
            // be tried now, which builds the disjunction of constant-result pairs before the first
            // solve.
            if (argumentsFilled) {
                collectConstantResults(classLoader, solver, arguments, null);
            }
            return true;
        }
    }

    /**
     * A null constant name tries every constant of the receiver's enum; a given name tries only
     * that one, as after the model has fixed the receiver. Either way the map is replaced and a
     * fresh disjunction is asserted.
     */
    private void collectConstantResults(ClassLoader classLoader, Z3Solver solver, List<Value> targetArgs,
            String constantName) {
        ClassUtil classUtil = new ClassUtil(classLoader);
        resultsByConstant = new HashMap<>();

        if (constantName == null) {
            String[] constantNames = classUtil.getEnumConstantNames(variable.getValueType());
            for (String name : constantNames) {
                ReflectionResult constantReturnValue = invokeEnumMethod(classLoader, variable.getValueType(), name, targetArgs);
                if (constantReturnValue.hasValue()) {
                    resultsByConstant.put(name, constantReturnValue.getValue());
                }
            }
        } else {
            ReflectionResult constantReturnValue =
                    invokeEnumMethod(classLoader, variable.getValueType(), constantName, targetArgs);
            if (constantReturnValue.hasValue()) {
                resultsByConstant.put(constantName, constantReturnValue.getValue());
            }
        }

        constrainEnumValues(solver);
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        // With concrete arguments, the results map already covers every constant, so the model's
        // result is pinned and matched back to a constant.
        if (argumentsFilled) {
            constrainToMatchingConstant(solver, model);
        } else {
            // Otherwise the arguments are read from the model. If the receiver is also unknown,
            // its model ordinal is turned into a constant name and asserted, so the method runs on
            // that one constant.
            List<Value> evaluatedArguments =
                    ReflectionCallCreator.evaluateArguments(arguments, expressionCache, solver, model);
            String constantName = null;
            if (!variable.isFilled()) {
                Expr compExpr = solver.getCachedExpr(variable);
                Expr exprInModel = model.evaluate(compExpr, true);
                Object value = solver.evaluateExpr(model, exprInModel);
                // Only an integer model value is mapped to a constant. Any other value leaves the
                // name null, and then all constants are tried.
                if (value instanceof Integer integer) {
                    EnumEncoder encoder = solver.getEnumHelper();
                    constantName = encoder.getConstantName(variable.getValueType(), integer);
                    Value filledVariable = withRegularContent(variable, constantName);
                    BoolExpr constraint = solver.getContext()
                            .mkEq(compExpr, solver.getExpr(filledVariable, false));
                    solver.addAssertion(constraint);
                }
            }
            collectConstantResults(classLoader, solver, evaluatedArguments, constantName);
        }
    }

    /**
     * Reads the result from the model and finds the first constant whose recorded result equals
     * it. It then asserts both that result value and that constant for the receiver. If several
     * constants share a result, HashMap iteration order picks one; if none match, nothing is
     * asserted.
     */
    private void constrainToMatchingConstant(Z3Solver solver, Model model) {
        Expr compExpr = solver.getCachedExpr(result);
        Expr exprInModel = model.evaluate(compExpr, true);
        Object value = solver.evaluateWithValue(model, exprInModel, result);
        log.debug("Value returned: {}", value);
        String matchingConstant = resultsByConstant.entrySet().stream()
                .filter(entry -> Objects.equals(entry.getValue(), value))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        if (matchingConstant != null) {
            Context ctx = solver.getContext();
            BoolExpr boolExpr = ctx.mkEq(compExpr,
                    solver.getExpr(withRegularContent(result, value), false));
            solver.addAssertion(boolExpr);

            boolExpr = ctx.mkEq(
                    solver.getExpr(withRegularContent(variable, RegularContent.create(matchingConstant)), false),
                    solver.getCachedExpr(variable));
            solver.addAssertion(boolExpr);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        // Reads the arguments from the model again and passes no constant name, so every constant
        // is tried with them.
        List<Value> evaluatedArguments =
                ReflectionCallCreator.evaluateArguments(arguments, expressionCache, solver, model);
        collectConstantResults(classLoader, solver, evaluatedArguments, null);
    }

    /**
     * Loads the enum class, looks up the constant by name, and delegates the call of methodName
     * with the given argument values to ReflectionValueFiller. Enum.valueOf throws for a name that
     * is not a constant.
     */
    private ReflectionResult invokeEnumMethod(ClassLoader classLoader, String enum_name, String instance, List<Value> args) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        Class<?> enumClass = typeUtil.loadClass(enum_name);
        Object enum_obj = Enum.valueOf((Class<Enum>) enumClass, instance);
        ReflectionValueFiller valueFiller = new ReflectionValueFiller(classLoader);
        return valueFiller.invokeMethod(enum_name, enum_obj,
                methodName, args);
    }

    /**
     * Asserts that the receiver's ordinal and the result take one recorded pair together. For
     * example, results {A->1, B->2} give (v = ord(A) and r = 1) or (v = ord(B) and r = 2).
     */
    private void constrainEnumValues(Z3Solver solver) {
        Context ctx = solver.getContext();
        Expr resultExpr = solver.getCachedExpr(result);
        IntExpr variableExpr = (IntExpr) solver.getCachedExpr(variable);

        List<BoolExpr> agrs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : resultsByConstant.entrySet()) {
            Value filledResult = withRegularContent(result, entry.getValue());
            EnumEncoder encoder = solver.getEnumHelper();
            String className = variable.getValueType();
            BoolExpr operands = ctx.mkAnd(ctx.mkEq(variableExpr, encoder.getConstantOrdinalExpr(className, entry.getKey())),
                    ctx.mkEq(resultExpr, solver.getExpr(filledResult, false)));
            agrs.add(operands);
        }
        // With an empty map the disjunction has no operands, which Z3 treats as false.
        BoolExpr boolExpr = ctx.mkOr(agrs.toArray(new BoolExpr[0]));
        solver.addAssertion(boolExpr);
    }
}
