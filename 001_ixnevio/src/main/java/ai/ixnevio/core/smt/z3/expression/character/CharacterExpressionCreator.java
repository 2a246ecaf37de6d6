/*
 * Models Character.valueOf. A known argument gives the result a concrete char. An unknown argument
 * becomes a Z3 char expression, which is paired with the result value in the manager.
 */
package ai.ixnevio.core.smt.z3.expression.character;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Expr;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CharacterExpressionCreator implements ExpressionCreator {

    private final Value parameterValue;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (this.parameterValue == null) {
            return false;
        }
        // Integer content such as 97 is narrowed to the char 'a', while any other content is
        // copied as it is.
        if (this.parameterValue.isFilled()) {
            if (this.parameterValue.getContentValue() instanceof Integer) {
                this.resultValue.setContent(RegularContent.create((char) ((int) this.parameterValue.getContentValue())));
            } else {
                this.resultValue.setContent(RegularContent.create(this.parameterValue.getContentValue()));
            }
        } else {
            // The unknown branch adds no constraint; it only registers the pair between the char
            // expression and the result value.
            Expr<CharSort> charExpr = z3ContextManager.createCharExpr(this.parameterValue);
            z3ContextManager.addResultPairToMap(charExpr, this.resultValue);
        }
        return true;
    }
}
