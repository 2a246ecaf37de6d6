/*
 * Models toString of a source Value into a target string Value. A filled source sets the target
 * content directly with String.valueOf. An unfilled source makes isNecessaryMoreCheck true. The
 * second check then derives the string in one of several ways: from the model when the source has
 * a solver term, or from collection or array contents rendered in bracket form. Otherwise it uses
 * plain content. The target's string term is then asserted equal to the derived string.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import java.util.stream.Collectors;

public class ToStringExpressionCreator implements MoreCheckExpressionCreator {

    private final Value source;
    private final Value target;

    public ToStringExpressionCreator(Value source, Value target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if(source == null) {
            return false;
        }
        // An unfilled source leaves target untouched here; its string is settled only in
        // addConstraintsForSecondCheck.
        if(source.isFilled()) {
            target.setContent(RegularContent.create(String.valueOf(source.getContentValue())));
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return !source.isFilled();
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        Expr ownerExpr = solver.getCachedExpr(source);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        Context context = solver.getContext();
        String result;
        // With a cached term, the source's model value both gives the string and is asserted back
        // on the source, so the next solve keeps that value.
        if(ownerExpr != null) {
            Expr evaluated = model.evaluate(ownerExpr, true);
            Object evaluatedObj = solver.evaluateWithValue(model, evaluated, source);
            result = String.valueOf(evaluatedObj);
            Value finalValue = ExpressionCreatorUtil.convertContentToType(source, evaluatedObj);
            solver.addAssertion(context.mkEq(ownerExpr, solver.getExpr(finalValue, false)));
        } else if (source.getIxnevioType() == IxnevioType.COLLECTION) {
            // Collections use suggested content only, and a null one gives "{}" for a map or "[]"
            // otherwise.
            CollectionContent value = (CollectionContent) source.getSuggestedContent();
            if (typeUtil.isMap(source.getValueType())) {
                result = value == null ? "{}" : "{" + pairsToString(value) + "}";
            } else {
                result = value == null ? "[]" : "[" + value + "]";
            }
            // Quotes are stripped and each comma gains a space, so a content rendered as "x","y"
            // becomes [x, y].
            result = result.replace("\"", "").replace(",", ", ");
        } else if (source.getIxnevioType() == IxnevioType.ARRAY) {
            // Arrays prefer content over suggested content, unlike the collection branch.
            ArrayContent arrayContent = (ArrayContent) (source.getContent() == null ? source.getSuggestedContent() : source.getContent());
            result = arrayContent == null ? "[]" : "[" + arrayContent + "]";
            result = result.replace("\"", "").replace(",", ", ");
        } else {
            Content content = source.getContent();
            // Any other source without a term uses its content's toString, or an empty string when
            // content is null.
            result = content == null ? "" : content.toString();
        }
        Value resultValue = ExpressionCreatorUtil.convertContentToType(target, result);
        // The target's string term is asserted equal to the string built above, turned into a
        // value of the target's type.
        solver.addAssertion(context.mkEq(solver.getStringExpr(target), solver.getExpr(resultValue, false)));
    }

    private String pairsToString(CollectionContent content) {
        return content.getValues()
            .stream()
            .map(entry -> {
                // Entries that are not PairContent contribute an empty string but still take a
                // slot between commas.
                Content entryContent = entry.getContent();
                if (entryContent instanceof PairContent pairContent) {
                    // A pair renders as key=value from each side's content string, so a key a with
                    // value 1 gives a=1.
                    return pairContent.getKey().getContentValueToString() + "=" + pairContent.getValue().getContentValueToString();
                }
                return "";
            })
            .collect(java.util.stream.Collectors.joining(","));
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        //nothing to do
    }
}
