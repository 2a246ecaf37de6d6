/*
 * Computes contains(value) on a collection. A collection with suggested content is handled element
 * by element: an empty collection gives false, two filled sides are compared by raw content, and
 * otherwise an OR of equalities between the checked value's expression and each element's
 * expression becomes the result's condition. A symbolic collection instead gets the checked value
 * registered as a new id-tagged item at its current length, and the result is tied to the sequence
 * containing that id. The callback, keyed by the result's uuid, runs once the result's truth is
 * known: true reconciles the value types, and false undoes the registered item.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CollectionContainsExpressionCreator implements ExpressionCreatorWithCallbackWhenBooleanConstraintDefined {

    private final Value listValue;
    private final Value valueVerified;
    private final Value resultValue;
    /**
     * This field and the two below are set only on the symbolic path of create and are read back
     * by callBack.
     */
    private Integer id;
    private String uuidNecessaryCallback;
    private SequenceValueExpressions collectionSequenceValueExpressions;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) return b;

        Context context = z3ContextManager.getContext();
        if (listValue.getSuggestedContent() instanceof CollectionContent collectionContentFromListValue) {
            List<Value> values = collectionContentFromListValue.getValues();
            // An empty collection gives false before the checked value is even looked at, so a
            // null checked value is fine here.
            if (values.isEmpty()) {
                resultValue.setContent(RegularContent.create(false));
                return true;
            }
            if (valueVerified == null) {
                return false;
            }
            if (valueVerified.isFilled() && listValue.isFilled()) {
                // Uses List.contains over the raw contents, so contents [1, 2] checked against 2
                // give true.
                boolean contains = checkRawObjectContains(collectionContentFromListValue.getValues(), valueVerified);
                resultValue.setContent(RegularContent.create(contains));
            } else {
                //compare the value to be verified with each value of the list
                Expr<? extends Sort> exprValue = z3ContextManager.createExpressionForValue(valueVerified);
                if (exprValue == null) {
                    //no expression could be created for the value to be verified
                    if (!valueVerified.getValueType().equals(values.get(0).getValueType())) {
                        resultValue.setContent(RegularContent.create(false));
                    } else {
                        z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.COLLECTION_CONTAINS_EXPRESSION_FAILURE, valueVerified.getValueType(), values.get(0).getValueType());
                    }
                    return true;
                }

                // Starting from false makes the disjunction false when nothing matches: elements a
                // and b give false or x=a or x=b.
                BoolExpr containsExpr = context.mkBool(false);
                for (Value v : values) {
                    Expr<? extends Sort> exprV = z3ContextManager.createExpressionForValue(v);
                    if (exprV == null) {
                        // One element without an expression makes create return false, and no
                        // result condition is registered.
                        return false;
                    }
                    BoolExpr boolExpr = context.mkEq(exprValue, exprV);
                    containsExpr = context.mkOr(containsExpr, boolExpr);
                }
                z3ContextManager.addResultPairToMap(containsExpr, resultValue);
            }
        } else {
            if (valueVerified == null) {
                return false;
            }

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            // The item is paired with the current length as its index: a sequence of length 3
            // gives the pair (3, value).
            Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength());
            Value pairValue = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(indexValue, valueVerified))
                    .build();
            // The returned map id is the integer the formula looks for inside the sequence.
            Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
            IntNum intNum = context.mkInt(idValue);
            // The length is increased as if the value had been appended, which is why callBack
            // with false decrements it again.
            sequenceValueExpressions.incrementLength();

            //prepare data for callback
            this.id = idValue;
            this.uuidNecessaryCallback = resultValue.getUuid();
            this.collectionSequenceValueExpressions = sequenceValueExpressions;

            // The list's latest expression is left unchanged; the result is true exactly when the
            // unit sequence holding the item's id occurs in it.
            BoolExpr containsExpr = context.mkContains(listExpr1, context.mkUnit(intNum));
            z3ContextManager.addResultPairToMap(containsExpr, resultValue);
        }
        return true;
    }

    private boolean checkRawObjectContains(List<Value> values, Value value) {
        List<Object> objects = values.stream().map(Value::getContentValue).toList();
        return objects.contains(value.getContentValue());
    }

    @Override
    public String getUuidNecessaryCallback() {
        return uuidNecessaryCallback;
    }

    @Override
    public void callBack(boolean containsBoolean, Z3ContextManager z3ContextManager) {
        if (containsBoolean) {
            if (valueVerified.getValueType() == null || listValue.getGenericValueType() == null || Objects.equals(valueVerified.getValueType(), listValue.getGenericValueType())) {
                return;
            }
            if (!valueVerified.isFilled() && ClassUtil.isSecondClassInheritsFromFirstOrSame(valueVerified.getValueType(), listValue.getGenericValueType())) {
                valueVerified.setValueType(listValue.getGenericValueType());
            } else {
                z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.VALUETYPE_INCOMPATIBLE_FAILURE, listValue.getGenericValueType(), valueVerified.getValueType());
            }
        } else {
            // A false result removes the id and the length increase that create added.
            collectionSequenceValueExpressions.removeId(id);
            collectionSequenceValueExpressions.decrementLength();
        }
    }
}
