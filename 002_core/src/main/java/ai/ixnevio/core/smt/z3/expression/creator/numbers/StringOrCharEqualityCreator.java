/*
 * Makes a numeric target equal to a source that may be a string, a char or another value. create
 * rejects a null source. A filled source has its content converted into the target by
 * setFilledContent, and an unfilled one gets a Z3 equality built by addEqualityConstraint, chosen
 * by the source's declared type. Only a string source with a floating-point target raises the
 * more-check flag. The second check then pins the target from a model and the source to its text.
 * The third check pins the source from a model and the target to its parsed value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import static ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil.withRegularContent;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringOrCharEqualityCreator implements MoreCheckExpressionCreator {
    private static final Logger logger = LoggerFactory.getLogger(StringOrCharEqualityCreator.class);

    private final Value sourceValue;
    private final Value targetValue;

    private boolean moreCheckRequired;

    public StringOrCharEqualityCreator(Value sourceValue, Value targetValue) {
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // A null source cannot be read or constrained, so the creator reports failure.
        if (sourceValue == null) {
            return false;
        } else if (sourceValue.isFilled()) {
            setFilledContent();
            return true;
        } else {
            return addEqualityConstraint(solver);
        }
    }

    private boolean addEqualityConstraint(Z3Solver solver) {
        // The target term is taken from the cache rather than created here.
        final Expr targetExpr = solver.getCachedExpr(targetValue);
        final Context context = solver.getContext();
        if (TypeUtil.isString(sourceValue.getValueType())) {
            Expr sourceExpr = solver.getStringExpr(sourceValue);
            // The numeric-format restriction is added for every string source, including those
            // whose target is floating-point.
            ExpressionCreatorUtil.constrainToNumericFormat(solver, targetValue.getValueType(), sourceExpr);
            // Floating-point parsing cannot be modelled directly; resolved in later checks
            if (TypeUtil.isFloatingPoint(targetValue.getValueType())) {
                moreCheckRequired = true;
            } else {
                // Z3 reads the string as a decimal integer, e.g. "42" gives 42, and that value
                // must equal the target.
                solver.addAssertion(context.mkEq(context.stringToInt(sourceExpr), targetExpr));
            }

        } else if (TypeUtil.isChar(sourceValue.getValueType())) {
            final Expr sourceExpr = solver.getCharExpr(sourceValue);
            // The char term's code point must equal the target, e.g. 'A' gives 65.
            solver.addAssertion(context.mkEq(solver.getContext().charToInt(sourceExpr), targetExpr));
        } else {
            final Expr sourceExpr = solver.getCachedExpr(sourceValue);
            // Any other source type must already have a cached term; without one nothing is
            // asserted and false is returned.
            if (sourceExpr == null) {
                return false;
            }

            solver.addAssertion(context.mkEq(sourceExpr, targetExpr));
        }
        return true;
    }

    private void setFilledContent() {
        if (TypeUtil.isString(sourceValue.getValueType())) {
            // The string content is parsed according to the target's declared type.
            final Number number = ExpressionCreatorUtil.parseNumber(targetValue.getValueType(), (String) sourceValue.getContentValue());
            targetValue.setContent(RegularContent.create(number));
        } else if (TypeUtil.isChar(sourceValue.getValueType())) {
            // A char gives its character code, as on the symbolic path. Its content may already be
            // that code.
            final Object charContent = sourceValue.getContentValue();
            // A numeric content is used as the code directly; otherwise the first character gives
            // it, so 'A' becomes 65, is printed as "65" and is parsed into the target type.
            final int charCode = charContent instanceof Number code ? code.intValue()
                    : String.valueOf(charContent).charAt(0);
            final Number number = ExpressionCreatorUtil.parseNumber(targetValue.getValueType(), String.valueOf(charCode));
            targetValue.setContent(RegularContent.create(number));
        } else {
            // Content that is neither a string nor a char is copied unchanged, with no type
            // conversion.
            targetValue.setContent(RegularContent.create(sourceValue.getContentValue()));
        }
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return moreCheckRequired;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        final Context context = solver.getContext();
        final Expr targetExpr = solver.getCachedExpr(targetValue);
        final Object targetEvaluated = solver.evaluateExpr(model, model.evaluate(targetExpr, true));
        logger.debug("Value evaluated: {}", targetEvaluated);
        // The target is pinned to the value the model chose for it.
        solver.addAssertion(context.mkEq(targetExpr, solver.getExpr(withRegularContent(targetValue, targetEvaluated), false)));

        final Expr sourceExpr = solver.getCachedExpr(sourceValue);
        if (sourceExpr != null) {
            // The source, when it has a term, is pinned to the text form of that value, e.g. 2.5
            // becomes "2.5".
            solver.addAssertion(context.mkEq(sourceExpr, solver.getExpr(withRegularContent(sourceValue, String.valueOf(targetEvaluated)), false)));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        final Context context = solver.getContext();
        final Expr sourceExpr = solver.getCachedExpr(sourceValue);
        final Object sourceEvaluated = solver.evaluateExpr(model, model.evaluate(sourceExpr, true));
        logger.debug("Value evaluated: {}", sourceEvaluated);
        solver.addAssertion(context.mkEq(sourceExpr, solver.getExpr(withRegularContent(sourceValue, sourceEvaluated), false)));

        final Expr targetExpr = solver.getCachedExpr(targetValue);
        if (targetExpr != null) {
            // The model's source text is parsed by the target's declared type, and the target is
            // pinned to the result.
            final Number number = ExpressionCreatorUtil.parseNumber(targetValue.getValueType(), (String) sourceEvaluated);
            solver.addAssertion(context.mkEq(targetExpr, solver.getExpr(withRegularContent(targetValue, number), false)));
        }
    }
}
