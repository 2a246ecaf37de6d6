/*
 * Models Throwable.getMessage on an exception value. When the receiver is an exception or of
 * unknown type and holds a reflected Throwable, that Throwable's message becomes the content of
 * the return value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.misc;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class ThrowableGetMessageExpressionCreator implements ExpressionCreator {
    private final Value localValue;
    private final Value returnValue;

    public ThrowableGetMessageExpressionCreator(Value localValue, Value returnValue){
        this.localValue = localValue;
        this.returnValue = returnValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A null receiver, or a receiver of any type other than EXCEPTION or UNKNOWN, makes create
        // report failure by returning false.
        if(localValue == null || !(localValue.getIxnevioType() == IxnevioType.EXCEPTION || localValue.getIxnevioType() == IxnevioType.UNKNOWN)) {
            return false;
        }
        // With no reflected object the call still succeeds, but the return value is left
        // untouched.
        if(localValue.getObjectReturnedUsingReflection() != null){
            Object obj = localValue.getObjectReturnedUsingReflection();
            if(obj instanceof Throwable throwable) {
                returnValue.setContent(RegularContent.create(throwable.getMessage()));
            }else {
                return false;
            }
        }
        return true;
    }
}
