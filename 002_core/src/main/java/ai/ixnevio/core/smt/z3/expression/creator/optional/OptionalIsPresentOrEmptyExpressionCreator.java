/*
 * Models isPresent or isEmpty on an optional, chosen by TYPE. When the content is known, the
 * boolean result is computed at once: a NULL-typed element counts as empty, so IS_EMPTY gives true
 * and IS_PRESENT gives false, and the reverse holds for any other element. When there is no
 * content, create only touches the result's solver expression and asks for a second check. In that
 * check the model's value for the result is pinned with an equality assertion, and the optional is
 * given content that agrees with it: either empty, or holding a fresh element of its generic type.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import static ai.ixnevio.core.smt.z3.expression.creator.util.ValueContentUtil.withRegularContent;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

public class OptionalIsPresentOrEmptyExpressionCreator implements MoreCheckExpressionCreator {
    public static enum TYPE{
        IS_PRESENT, IS_EMPTY;
    }

    private final Value optional;
    private final Value result;
    private final TYPE type;
    /**
     * Set only by create when the content is unknown; it decides whether the second check runs.
     */
    private boolean needsSecondCheck;

    public OptionalIsPresentOrEmptyExpressionCreator(Value optional, Value result, TYPE type){
        this.optional = optional;
        this.result = result;
        this.type = type;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (optional == null)
            return false;

        if (optional.getContent() != null){
            boolean returnVal;
            var value = ((OptionalContent)optional.getContent()).getValue();
            if (value.getIxnevioType() == IxnevioType.NULL)
                returnVal = type == TYPE.IS_EMPTY;
            else
                returnVal = type == TYPE.IS_PRESENT;
            result.setContent(RegularContent.create(returnVal));
        }else{
            // Only the result's cached solver expression is used here; its boolean value is left
            // to the model and read back in the second check.
            z3Solver.getCachedExpr(result);
            needsSecondCheck = true;
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsSecondCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        var ctx = z3Solver.getContext();
        var resultExpr = z3Solver.getCachedExpr(result);
        // Model completion is on, so the result still gets a concrete Boolean even if the solver
        // left it unconstrained.
        var resultVal = (Boolean)z3Solver.evaluateExpr(model, model.evaluate(resultExpr, true));
        var resultConstraintExpr = (Expr) z3Solver.getBoolExpr(withRegularContent(result, resultVal));
        z3Solver.addAssertion(ctx.mkEq(resultExpr, resultConstraintExpr));

        // Example: for IS_PRESENT, a model value of false means the optional must be empty, so it
        // gets a NULL element typed with its generic type; for IS_EMPTY, the same happens when the
        // value is true.
        if ((!resultVal && type == TYPE.IS_PRESENT) || (resultVal && type == TYPE.IS_EMPTY)) {
            Value val = Value.builder().ixnevioType(IxnevioType.NULL)
                    .valueType(optional.getGenericValueType()).build();
            optional.setContent(OptionalContent.create(val));
        } else if (optional.getContent() == null) {
            var value = Value.builder()
                    .ixnevioType(IxnevioType.getIxnevioType(classLoader, optional.getGenericValueType()))
                    .valueType(optional.getGenericValueType())
                    .uuid(optional.getUuid() + "-value").build();
            optional.setContent(OptionalContent.create(value));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) { }
}
