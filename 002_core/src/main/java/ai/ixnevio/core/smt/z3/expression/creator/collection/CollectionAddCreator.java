/*
 * Models Collection.add for one element. When the collection has concrete content, the element is
 * appended to its value list and the element's type may be narrowed. Otherwise the element is
 * registered as a (position, element) pair, and its integer id is appended to the collection's Z3
 * sequence. Both paths set result to true unless the concrete list rejects the add.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class CollectionAddCreator implements ExpressionCreator {

    private final Value collection;
    private final Value element;
    private final Value result;

    public CollectionAddCreator(Value collection, Value element, Value result) {
        this.collection = collection;
        this.element = element;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }
        // The reflected object is cleared before the collection is changed in either branch.
        collection.setObjectReturnedUsingReflection(null);
        // if the collection content contains concrete values
        if (collection.getSuggestedContent() != null) {
            addToSuggestedContent(classLoader);
        } else {
            appendToExpression(z3Solver);
            result.setContent(RegularContent.create(true));
        }
        return true;
    }

    private void appendToExpression(Z3Solver z3Solver) {
        ArraySymbol symbol = z3Solver.createArrayCollectionExpr(collection);
        // generate expression
        Expr arrayExpr = symbol.getSeq();
        Context ctx = z3Solver.getContext();

        // The element is paired with its position, which is the current depth, and registered to
        // get an integer id; the sequence holds only that id. Example: at depth 2 the pair is (2,
        // element), depth becomes 3, and the id is appended as a one-element unit.
        Value intValue = ValueCreator.createValueInt(symbol.getDepth());
        Value pairEntry = Value.builder().ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(intValue, element))
                .build();
        // The depth is incremented after the position is read, so the next add gets the following
        // index.
        symbol.incrementDepth();

        IntNum id = ctx.mkInt(z3Solver.registerPairIndex(pairEntry, symbol).intValue());
        SeqExpr constSeq = (SeqExpr) ctx.mkUnit(id);
        arrayExpr = ctx.mkConcat(arrayExpr, constSeq);
        symbol.setSeq(arrayExpr);
    }

    private void addToSuggestedContent(ClassLoader classLoader) {
        CollectionContent collectionContent = (CollectionContent) collection.getSuggestedContent();
        try {
            // An unmodifiable list throws here; the exception value is copied into result, and the
            // element's type is left unchanged.
            collectionContent.getValues().add(element);
        } catch (UnsupportedOperationException exception) {
            Value value = new Value(IxnevioType.EXCEPTION, exception.getClass().getCanonicalName());
            result.copy(classLoader, value);
            return;
        }
        // An element typed only as java.lang.Object takes the collection's non-blank generic type,
        // and valueUpdated is called after the change.
        if (Objects.equals(element.getValueType(), "java.lang.Object") && StringUtils.isNotBlank(
                collection.getGenericValueType())) {
            element.setValueType(classLoader, collection.getGenericValueType());
            element.valueUpdated();
        }
        result.setContent(RegularContent.create(true));
    }
}
