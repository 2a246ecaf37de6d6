/*
 * Models orElseThrow on an optional, returning false when the call cannot be modelled. A present
 * element is copied into the copy. When the optional is empty or its content is unknown, a call
 * with no parameters gives a NoSuchElementException value. Otherwise the call's lambda is
 * resolved, and its result is accepted only if TypeUtil identifies its type as an exception; in
 * that case it is retyped as EXCEPTION and copied.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamElementResolver;

public class OptionalOrElseThrowHandler {
    public boolean copyOptionalOrThrow(ClassLoader classLoader, MethodExecutionState state, MethodCallInstruction call,
                                        StackValue original, Value copy) {
        var optional = original.getValue();
        var content = optional == null? null : optional.getContent();

        if (optional == null || (content != null && !(content instanceof OptionalContent)))
            return false;

        StreamElementResolver resolver = new StreamElementResolver(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);

        var oContent = (OptionalContent)content;
        if (oContent != null && oContent.getValue().getIxnevioType() != IxnevioType.NULL)
            copy.copyWithCopySuggestedListener(classLoader, oContent.getValue());
        else {
            // With no supplier argument, the call follows the no-argument Optional.orElseThrow,
            // which throws NoSuchElementException.
            if (call.getParameters() == null || call.getParameters().isEmpty()){
                copy.copy(classLoader, new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException"));
                return true;
            }

            var excValue = resolver.resolveLambdaResult(state, call);
            if (excValue == null)
                return false;

            // A supplier result whose type is not an exception cannot be thrown, so the call is
            // not modelled.
            if (typeUtil.isException(excValue.getValueType())) {
                excValue.setIxnevioType(IxnevioType.EXCEPTION);
                copy.copyWithCopySuggestedListener(classLoader, excValue);
            } else
                return false;
        }

        return true;
    }

}
