/*
 * Resolves the value produced by an optional call that takes a lambda, returning false when that
 * cannot be done. A present element is copied straight into the copy. Otherwise, the optional is
 * marked empty if it had no content, and the result of the call's lambda, resolved through
 * StreamElementResolver, is copied instead; a null lambda result gives false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamElementResolver;

public class OptionalGetHandler {

    public boolean copyOptionalOrInvoke(ClassLoader classLoader, MethodExecutionState state, MethodCallInstruction call,
                                        StackValue original, Value copy) {
        var optional = original.getValue();
        var content = optional == null? null : optional.getContent();

        // Content that is not OptionalContent means the value is not modelled as an optional, so
        // nothing is done.
        if (optional == null || (content != null && !(content instanceof OptionalContent)))
            return false;

        StreamElementResolver resolver = new StreamElementResolver(classLoader);
        var oContent = (OptionalContent)content;

        if (oContent != null) {
            if (oContent.getValue().getIxnevioType() != IxnevioType.NULL) {
                copy.copyWithCopySuggestedListener(classLoader, oContent.getValue());
                return true;
            }
        } else {
            // Unknown content is fixed as empty here, which leaves the lambda as the only source
            // of the result for this optional.
            optional.setContent(new OptionalContent(Value.builder().ixnevioType(IxnevioType.NULL).build()));
        }

        var result = resolver.resolveLambdaResult(state, call);
        if (result == null)
            return false;

        copy.copyWithCopySuggestedListener(classLoader, result);
        return true;
    }

}
