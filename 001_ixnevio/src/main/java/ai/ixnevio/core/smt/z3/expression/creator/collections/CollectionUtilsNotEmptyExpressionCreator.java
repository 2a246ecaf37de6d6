/*
 * Models a null-safe not-empty check on a collection. For a present input, the emptiness check is
 * handed to CollectionIsEmptyExpressionCreator, which writes into a temporary boolean value. The
 * result's boolean expression is then constrained to be the negation of that value. A missing or
 * NULL input gets the concrete result false instead.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionIsEmptyExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

public class CollectionUtilsNotEmptyExpressionCreator implements ExpressionCreator {

    private final Value inputValue;
    private final Value resultValue;

    public CollectionUtilsNotEmptyExpressionCreator(Value inputValue, Value resultValue) {
        this.inputValue = inputValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (inputValue != null && inputValue.getIxnevioType() != IxnevioType.NULL) {
            Value boolValue = Value.builder()
                    .ixnevioType(IxnevioType.BASIC)
                    .valueType("boolean")
                    .uuid(resultValue.getUuid() + "-opposite")
                    .build();
            boolean b = new CollectionIsEmptyExpressionCreator(inputValue, boolValue).create(z3ContextManager);
            // If the emptiness model fails, this one fails too, before any constraint is added.
            if (!b) return false;
            Context context = z3ContextManager.getContext();
            BoolExpr boolExpr = context.mkNot(z3ContextManager.createBoolExpr(boolValue));
            BoolExpr returnExpr = z3ContextManager.createBoolExpr(resultValue);
            z3ContextManager.addConstraint(context.mkEq(returnExpr, boolExpr));

        } else {
            resultValue.setContent(RegularContent.create(false));
        }
        return true;
    }
}
