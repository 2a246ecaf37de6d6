/*
 * Models Stream.empty. It ignores the solver context, always sets the result's actual content to a
 * stream over a collection whose suggested element list is empty, and reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.stream;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class StreamEmptyStaticExpressionCreator implements ExpressionCreator {

    private final Value resultValue;

    public StreamEmptyStaticExpressionCreator(Value resultValue) {
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        List<Value> newValues = new ArrayList<>();

        // The empty list is suggested content, so a count over this stream finds 0 elements
        // without querying the solver.
        Value collectionValue = Value.builder().ixnevioType(IxnevioType.COLLECTION).suggestedContent(new CollectionContent(newValues)).build();

        resultValue.setContent(new StreamContent(collectionValue));

        return true;
    }
}
