/*
 * Records a StringBuilder append symbolically by adding the appended value to the builder's list
 * of parts, with no solver expression built. The return value then copies the builder, since
 * append returns the builder itself.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class StringBuilderAppendExpressionCreator implements ExpressionCreator {

    private final Value valueBuilder;

    private final Value valueAppend;
    private final Value returnValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (valueBuilder == null || valueAppend == null) {
            return false;
        }
        // A builder whose content is not a part list, for example one with no content yet, starts
        // over with an empty part list.
        if (!(valueBuilder.getContent() instanceof StringBuilderContent)) {
            valueBuilder.setContent(new StringBuilderContent());
        }
        StringBuilderContent stringBuilderContent = (StringBuilderContent) valueBuilder.getContent();
        stringBuilderContent.getValues().add(valueAppend);
        valueBuilder.valueUpdated();
        returnValue.copyWithCopySuggestedListener(valueBuilder);
        return true;
    }
}
