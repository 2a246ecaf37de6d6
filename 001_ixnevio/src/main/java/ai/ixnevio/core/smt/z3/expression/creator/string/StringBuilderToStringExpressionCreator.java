/*
 * Models StringBuilder.toString by giving the result value the builder's text. A builder whose
 * parts are all known gets a concrete string, and one with unknown parts gets a solver
 * concatenation of those parts. One with no content is made equal to its initial string from
 * ExpressionCreatorUtil. The result value has a getter so callers such as the length creator can
 * pass it on.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class StringBuilderToStringExpressionCreator implements ExpressionCreator {

    private final Value valueBuilder;

    @Getter
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (valueBuilder == null) {
            return false;
        }
        if (valueBuilder.getContent() != null) {
            // Content that is not a part list cannot be read as text, so creation fails.
            if (!(valueBuilder.getContent() instanceof StringBuilderContent stringBuilderContent)) {
                return false;
            }

            List<Value> values = new ArrayList<>(stringBuilderContent.getAllValues());
            boolean allFilled = values.stream().allMatch(ExpressionCreatorUtil::valueIsFilledForStringBuilder);
            if (allFilled) {
                // Example: parts "ab" and 3 join to "ab3", each part contributing its content
                // value's text form.
                StringBuilder sb = new StringBuilder();
                for (Value v : values) {
                    sb.append(v.getContentValue());
                }
                resultValue.setSuggestedContent(RegularContent.create(sb.toString()));
                resultValue.setContent(RegularContent.create(sb.toString()));
                return true;
            } else {
                // The concat creator registers its concatenation directly for resultValue.
                return new StringConcatExpressionCreator(values, resultValue).create(z3ContextManager);
            }
        }
        Value initStringValue = ExpressionCreatorUtil.createNewStringBuilderContent(valueBuilder);
        Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExpr(initStringValue);
        Expr<SeqSort<CharSort>> returnExpr = z3ContextManager.createStringExpr(resultValue);
        if (stringExpr == null || returnExpr == null) {
            return false;
        }
        // Here the result is constrained to equal the initial string instead of being registered
        // as a result pair.
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(stringExpr, returnExpr));
        return true;
    }
}
