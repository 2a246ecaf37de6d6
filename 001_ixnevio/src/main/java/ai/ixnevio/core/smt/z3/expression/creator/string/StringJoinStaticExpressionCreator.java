/*
 * Models the static String.join over an array or collection. When the elements are known, create
 * builds one concatenation term with the delimiter between neighbours and pairs it with the
 * result, and an empty element set pins the result to "". When the container itself is symbolic,
 * create only makes its sequence and return expressions and sets the superclass flag. The second
 * check then reads the elements from a model, ties a filled copy to the original sequence and
 * joins those elements. The values field, that flag and createStringExpr come from
 * StringConcatExpressionCreator.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Joins the elements of an array or collection with a delimiter.
 */
@Slf4j
public class StringJoinStaticExpressionCreator extends StringConcatExpressionCreator {
    private final Value delimiter;
    private final Value arrayValue;

    public StringJoinStaticExpressionCreator(final Value delimiter, final Value arrayValue, final Value resultValue) {
        // the joined values come from arrayValue
        super(null, resultValue);
        this.delimiter = delimiter;
        this.arrayValue = arrayValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (arrayValue == null) {
            return false;
        }
        // A missing type, or one other than COLLECTION or ARRAY, leaves nothing to join, so no
        // expression is made.
        if (arrayValue.getIxnevioType() == null ||
                (arrayValue.getIxnevioType() != IxnevioType.COLLECTION && arrayValue.getIxnevioType() != IxnevioType.ARRAY)) return false;
        if (arrayValue.getSuggestedContent() == null) {
            z3ContextManager.createSequenceValueExpressions(arrayValue);
            z3ContextManager.createStringExprForReturn(resultValue);
            // These expressions exist before the first solve so the second check can evaluate them
            // from its model.
            isNecessaryMoreCheck = true;
            return true;
        }
        if (arrayValue.getSuggestedContent() instanceof ArrayContent arrayContent) {
            values = arrayContent.getValues().values();
        } else {
            // Suggested content that is neither ArrayContent nor CollectionContent cannot be
            // iterated, so create gives up.
            if (!(arrayValue.getSuggestedContent() instanceof CollectionContent collectionContent)) return false;
            values = collectionContent.getValues();
        }
        if (values.isEmpty()) {
            // joining no values gives an empty string
            Expr<SeqSort<CharSort>> emptyReturnExpression = z3ContextManager.createStringExprForReturn(resultValue);
            Value emptyReturnValue = ExpressionCreatorUtil.copyValue(resultValue, "");
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(emptyReturnExpression,
                    z3ContextManager.createStringExpr(emptyReturnValue)));
            return true;
        }
        joinValues(z3ContextManager, values);
        return true;
    }

    /**
     * Needs at least one value, since the first element is read without a check; create and the
     * second check call it only with a non-empty collection. For "a", "b", "c" and delimiter ","
     * the loop builds (("a" + ",") + "b") + "," + "c", giving "a,b,c"; with one value the result
     * is that value's string alone.
     */
    private void joinValues(final Z3ContextManager z3ContextManager, final Collection<Value> valuesJoin) {
        Context context = z3ContextManager.getContext();
        Iterator<Value> iterator = valuesJoin.iterator();
        Value firstValue = iterator.next();
        Expr<SeqSort<CharSort>> concatExpr = createStringExpr(z3ContextManager, firstValue);
        Expr<SeqSort<CharSort>> delimiterExpr = createStringExpr(z3ContextManager, delimiter);
        while (iterator.hasNext()) {
            Value nextValue = iterator.next();
            Expr<SeqSort<CharSort>> stringExpr2 = createStringExpr(z3ContextManager, nextValue);
            concatExpr = context.mkConcat(concatExpr, delimiterExpr);
            concatExpr = context.mkConcat(concatExpr, stringExpr2);
        }
        z3ContextManager.addResultPairToMap(concatExpr, resultValue);
    }

    @Override
    public void addConstraintsForSecondCheck(final Z3ContextManager z3ContextManager, final Model model) {
        Context context = z3ContextManager.getContext();
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(arrayValue);
        Expr<SeqSort<IntSort>> expression = sequenceValueExpressions.getLastExpression();
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), sequenceValueExpressions);
        Value listValue = sequenceValueExpressions.getListValue();
        List<Value> values;
        if (listValue.getSuggestedContent() instanceof CollectionContent collectionContent) {
            values = collectionContent.getValues();
        } else {
            ArrayContent arrayContent = (ArrayContent) listValue.getSuggestedContent();
            values = new ArrayList<>(arrayContent.getValues().values());
        }
        Value newValue = Value.builder().ixnevioType(arrayValue.getIxnevioType())
                .valueType(arrayValue.getValueType())
                .genericValueType(arrayValue.getGenericValueType())
                .uuid(arrayValue.getUuid() + "Copy")
                .build();
        if (listValue.getSuggestedContent() instanceof CollectionContent collectionContent) {
            newValue.setSuggestedContent(collectionContent);
        } else if (listValue.getSuggestedContent() instanceof ArrayContent arrayContent) {
            newValue.setSuggestedContent(arrayContent);
        }
        // The copy has its own uuid, ending in Copy, and carries the elements just read from the
        // model.
        SequenceValueExpressions sequenceValueExpressions2 = z3ContextManager.createSequenceValueExpressionsWithFilledValue(newValue);
        Expr<SeqSort<IntSort>> expression2 = sequenceValueExpressions2.getLastExpression();

        // The copy's length is fixed to the element count and the original sequence is set equal
        // to it, so the next solve keeps this exact array; the copy's nth-value entries are then
        // merged into the original's map.
        z3ContextManager.addConstraint(context.mkEq(context.mkLength(expression2), context.mkInt(values.size())));
        z3ContextManager.addConstraint(context.mkEq(expression, expression2));
        sequenceValueExpressions.getMapNthValuesCurrent().putAll(sequenceValueExpressions2.getMapNthValuesCurrent());
        sequenceValueExpressions.shareSameIdsRelated(sequenceValueExpressions2);
        if (values.isEmpty()) {
            Expr<SeqSort<CharSort>> returnExpression = z3ContextManager.createStringExprForReturn(resultValue);
            Value newReturnValue = ExpressionCreatorUtil.copyValue(resultValue, "");
            z3ContextManager.addConstraint(context.mkEq(returnExpression,
                    z3ContextManager.createStringExpr(newReturnValue)));
        } else if (values.size() == 1) {
            resultValue.copyWithCopySuggestedListener(values.get(0));
        } else {
            joinValues(z3ContextManager, values);
        }
    }
}
