/*
 * Builds a Z3 string term for the concatenation of a collection of Values and assigns it to the
 * result Value. create folds the operands left to right through toExpression. An operand with no
 * string term gets a toString helper value in its place. An operand that has a term but is
 * unfilled is queued in pendingValues. isNecessaryMoreCheck asks for another round when a
 * ToStringExpressionCreator was applied or a queued operand is not a String type.
 * addConstraintsForSecondCheck then pins each queued operand to its value in the first model.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringConcatExpressionCreator implements MoreCheckExpressionCreator {
    private static final Logger logger = LoggerFactory.getLogger(StringConcatExpressionCreator.class);

    protected Collection<Value> values;
    protected final List<Value> pendingValues;
    protected final Value result;
    protected boolean needsCheck;

    public StringConcatExpressionCreator(Collection<Value> values, Value result) {
        pendingValues = new ArrayList<>();
        this.values = values;
        this.result = result;
        this.needsCheck = false;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // A null collection fails the creation, while an empty one succeeds without assigning any
        // expression to result.
        if(this.values == null) {
            return false;
        }
        Context context = solver.getContext();
        if (values.isEmpty()) {
            return true;
        }
        Iterator<Value> operands = values.iterator();
        // The first operand seeds the fold, so operands a, b, c yield concat(concat(a, b), c). An
        // operand with no term aborts with false before result is assigned.
        Expr<SeqSort<CharSort>> stringExpr = toExpression(solver, operands.next());
        if (stringExpr == null) {
            return false;
        }
        while (operands.hasNext()) {
            Value value1 = operands.next();
            Expr<SeqSort<CharSort>> stringExpr2 = toExpression(solver, value1);
            if(stringExpr2 == null) {
                return false;
            }
            stringExpr = context.mkConcat(stringExpr, stringExpr2);
        }
        solver.assignExpression(stringExpr, result);
        return true;
    }

    /**
     * Returns the operand's string term, or null only when it has neither a term nor a uuid.
     * Without a term, a helper value named uuid plus "toString" stands in. For an UNKNOWN type the
     * helper's content becomes the uuid itself, the operand is marked for mocking and reported as
     * unmockable. For any other type a ToStringExpressionCreator is applied and needsCheck is set.
     */
    protected Expr<SeqSort<CharSort>> toExpression(Z3Solver solver, Value value) {
        Expr<SeqSort<CharSort>> stringExpr = solver.getValueAsStringExpr(value);
        if (stringExpr == null) {
            if (value.getUuid() == null) {
                return null;
            } else {
                Value value2 = createToStringValue(value);
                if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
                    value2.setContent(RegularContent.create(value.getUuid()));

                    value.setNameForMock(value.getUuid());
                    value.valueUpdated();
                    stringExpr = solver.getStringExpr(value2);
                    ExpressionCreatorUtil.reportUnmockableType(solver, value);
                } else {
                    this.needsCheck = true;
                    solver.applyCreator(new ToStringExpressionCreator(value, value2));
                    stringExpr = solver.getStringExprWithoutLength(value2);
                }
            }
        } else if (!value.isFilled()) {
            // Only operands that already had a term land here; operands routed through a toString
            // helper are not queued.
            pendingValues.add(value);
        }

        return stringExpr;
    }

    /**
     * Creates a String Value to hold the resulting value of calling method toString() on target
     */
    public static Value createToStringValue(Value target) {
        // A null uuid stays null, and uuid "v1" gives "v1toString", so calls for the same target
        // produce the same uuid.
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(String.class.getName())
                .uuid(target.getUuid() == null ? null : target.getUuid()+"toString")
                .build();
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        if (needsCheck) {
            return true;
        }

        // Unfilled String operands alone do not force another check; a queued operand of any other
        // type, such as an int, does.
        return (pendingValues.stream().anyMatch(v -> !TypeUtil.isString(v.getValueType())));
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        // Each queued operand's cached term is evaluated in the first model with completion,
        // converted back to the operand's type and asserted equal to that constant, so the next
        // solve keeps those concrete operands.
        pendingValues.forEach(v->{
            Expr arg = solver.getCachedExpr(v);
            Object evaluated = solver.evaluateWithValue(model, model.evaluate(arg, true), v);
            Value finalValue = ExpressionCreatorUtil.convertContentToType(v, evaluated);
            solver.addAssertion(solver.getContext().mkEq(arg, solver.getExpr(finalValue, false)));
        });
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        //nothing to do
    }
}
