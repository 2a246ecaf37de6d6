/*
 * Answers StringBuilder.isEmpty for a builder value. When every part of the builder is known, the
 * answer is computed in Java and stored as content. When any known part is a non-empty string, the
 * answer is false at once. Otherwise the parts are joined into a fresh string through
 * StringConcatExpressionCreator, and a length-equals-zero expression is registered for the result
 * value so the solver decides it.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class StringBuilderIsEmptyExpressionCreator implements ExpressionCreator {

    private final Value stringBuilderValue;

    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (stringBuilderValue == null) {
            return false;
        }
        // A null builder adds no constraint and reports success, leaving the result value
        // untouched.
        if (stringBuilderValue.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        Context context = z3ContextManager.getContext();
        Value stringValue;
        boolean returnBoolean = true;
        if (stringBuilderValue.getContent() != null) {
            // Content that exists but is not a part list cannot be read as text, so creation
            // fails.
            if (!(stringBuilderValue.getContent() instanceof StringBuilderContent stringBuilderContent)) {
                return false;
            }
            List<Value> values = new ArrayList<>(stringBuilderContent.getAllValues());
            boolean allFilled = values.stream().allMatch(ExpressionCreatorUtil::valueIsFilledForStringBuilder);
            // Example: parts "" and "" join to an empty string, so both the suggested and the
            // actual content become true.
            if (allFilled) {
                StringBuilder sb = new StringBuilder();
                for (Value v : values) {
                    sb.append(v.getContentValue());
                }
                resultValue.setSuggestedContent(RegularContent.create(sb.toString().isEmpty()));
                resultValue.setContent(RegularContent.create(sb.toString().isEmpty()));
                return true;
            } else {
                // One known non-empty basic part is enough, because the whole concatenation cannot
                // then be empty whatever the unknown parts hold.
                boolean anyNonEmptyString = values.stream().filter(Value::isFilled)
                        .anyMatch(v -> v.getIxnevioType() == IxnevioType.BASIC && StringUtils.isNotEmpty(v.getContentValueToString()));
                if (anyNonEmptyString) {
                    resultValue.setSuggestedContent(RegularContent.create(false));
                    resultValue.setContent(RegularContent.create(false));
                    return true;
                }
                // A fresh string holds the concatenation, as in the length creator. The suffix with
                // the part count keeps builder states apart.
                Value concatValue = Value.builder()
                        .ixnevioType(IxnevioType.BASIC)
                        .valueType(String.class.getName())
                        .uuid(stringBuilderValue.getUuid() + "-isEmptyString" + values.size()).build();
                StringConcatExpressionCreator stringConcatExpressionCreator = new StringConcatExpressionCreator(values, concatValue);
                // The concat outcome is kept and returned at the end, so the length constraint is
                // still added even when concatenation reported failure.
                returnBoolean = stringConcatExpressionCreator.create(z3ContextManager);
                stringValue = stringConcatExpressionCreator.getResultValue();
            }
        } else {
            // With no content at all, the builder's initial string comes from the shared helper.
            stringValue = ExpressionCreatorUtil.createNewStringBuilderContent(stringBuilderValue);
        }

        Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExpr(stringValue);
        if (stringExpr == null) {
            return false;
        }

        // The result value is tied to length(s) == 0 rather than to a fixed boolean.
        IntExpr intExpr = context.mkLength(stringExpr);
        BoolExpr boolExpr = context.mkEq(intExpr, context.mkInt(0));
        z3ContextManager.addResultPairToMap(boolExpr, resultValue);
        return returnBoolean;
    }
}
