/*
 * Models reading the element of an optional. When the optional already has content, the value
 * copies the wrapped element, or becomes a NoSuchElementException value if that element is
 * NULL-typed. With no content yet, the optional is given content that wraps the result value
 * itself, so whatever is later learned about the result also describes the optional's element.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class OptionalGetExpressionCreator implements ExpressionCreator {

    private final Value optional;
    private final Value value;

    public OptionalGetExpressionCreator(Value optional, Value value){
        this.optional = optional;
        this.value = value;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (optional == null)
            return false;

        // The cast assumes that any content present is OptionalContent; other content would throw
        // ClassCastException.
        var content = (OptionalContent)optional.getContent();
        if (content != null){
            if (content.getValue().getIxnevioType() != IxnevioType.NULL)
                value.copyWithCopySuggestedListener(classLoader, content.getValue());
            else{
                var nse = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
                value.copy(classLoader, nse);
            }
        }else
            optional.setContent(OptionalContent.create(value));
        return true;
    }

}
