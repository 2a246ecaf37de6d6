/*
 * Models String.isEmpty: a value with concrete content gets its boolean result computed directly
 * in Java, while a symbolic string gets a Z3 term stating that its length equals 0, paired with
 * the result value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StringIsEmptyExpressionCreator implements ExpressionCreator {
    private final Value value1;
    private final Value resultValue;

    public StringIsEmptyExpressionCreator(final Value value1, final Value resultValue) {
        this.value1 = value1;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (value1 == null) {
            return false;
        }
        // A NULL receiver returns true without setting any result.
        if (value1.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        // The branch tests getContent, not suggested content, so only a value already holding real
        // content is evaluated in Java.
        if (value1.getContent() != null) {
            treatFilledCase();
        } else {
            treatUnfilledCase(z3ContextManager);
        }
        return true;
    }

    private void treatUnfilledCase(final Z3ContextManager z3ContextManager) {
        // CharSequence types are retyped to java.lang.String before the string term is created, so
        // the value is modelled as a String.
        if (TypeUtil.isCharSequence(value1.getValueType())) value1.setValueType("java.lang.String");
        Expr<SeqSort<CharSort>> stringExpr1 = z3ContextManager.createStringExpr(value1);
        Context context = z3ContextManager.getContext();

        IntExpr intExpr = context.mkLength(stringExpr1);
        BoolExpr boolExpr = context.mkEq(intExpr, context.mkInt(0));
        z3ContextManager.addResultPairToMap(boolExpr, resultValue);
    }

    private void treatFilledCase() {
        Object contentValue = value1.getContentValue();
        boolean isEmpty;
        // List content counts as empty when it has no elements; other content is empty when null
        // or when its text is "", so "a" gives false and "" gives true.
        if (contentValue instanceof List<?> list) {
            isEmpty = list.isEmpty();
        } else {
            isEmpty = contentValue == null || StringUtils.isEmpty(contentValue.toString());
        }
        resultValue.setContent(RegularContent.create(isEmpty));
    }
}
