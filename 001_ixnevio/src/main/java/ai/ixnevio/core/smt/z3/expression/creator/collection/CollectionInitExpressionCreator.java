/*
 * Models building a collection from another collection, so the value expected to be returned ends
 * up with the parameter's elements. The shared collection check runs first. If the parameter has
 * suggested content, its concrete values are copied straight across. Otherwise the two values' Z3
 * integer sequences are linked: the return sequence is lengthened by the parameter's length, an
 * equality constraint ties their last expressions, and the two share related ids. It returns false
 * only when the check says so or the parameter yields no sequence expressions.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CollectionInitExpressionCreator implements ExpressionCreator {

    private final Value parameterValue;

    private final Value valueExpectedToBeReturned;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null verdict from the check ends the method with that result, and nothing else is
        // built.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(parameterValue, z3ContextManager)) != null)
            return b;

        if (parameterValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) parameterValue.getSuggestedContent();
            CollectionContent ccContent = (CollectionContent) valueExpectedToBeReturned.getSuggestedContent();
            // Only the parameters are cleared. The values below are appended to whatever the
            // returned content already holds.
            ccContent.getParameters().clear();

            // For example, a parameter holding [a, b] adds a and b, in that order, to the returned
            // content's values.
            collectionContent.getValues().forEach(value -> ccContent.getValues().add(value));
        } else {
            SequenceValueExpressions returnExpression = z3ContextManager.createSequenceValueExpressions(valueExpectedToBeReturned);
            valueExpectedToBeReturned.setSuggestedContent(null);
            SequenceValueExpressions parameterExpression = z3ContextManager.createSequenceValueExpressions(parameterValue);
            if (parameterExpression == null) {
                return false;
            }
            int len = parameterExpression.getLength();

            // With a length of 3 the return length goes up by 3; a length of 0 leaves it
            // unchanged.
            if (len > 0)
                returnExpression.incrementLengthByN(len);
            Context context = z3ContextManager.getContext();
            // The equality constraint forces the returned sequence to match the parameter's
            // sequence in every model the solver finds.
            z3ContextManager.addConstraint(
                    context.mkEq(
                            parameterExpression.getLastExpression(),
                            returnExpression.getLastExpression()));

            // Sharing ids lets value lookups on either sequence resolve the same element ids.
            parameterExpression.shareSameIdsRelated(returnExpression);
        }
        return true;
    }


}
