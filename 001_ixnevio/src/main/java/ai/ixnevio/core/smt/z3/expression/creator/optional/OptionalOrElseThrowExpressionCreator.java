/*
 * Models both forms of Optional.orElseThrow: a known present optional returns its item; otherwise
 * the no-argument form yields a NoSuchElementException value, and the supplier form runs the
 * supplier and returns its result marked as an exception. An optional with no content is handled
 * as empty. Returns false when the receiver is unusable, the supplier gives nothing, or what it
 * supplies is not an exception type.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;

public class OptionalOrElseThrowExpressionCreator {
    public boolean handle(final MethodPathBuilderContext methodPathBuilderContext,
                          final MethodCallInstruction methodCallInstruction,
                          final StackValue stackValue,
                          final Value valueExpectedToBeReturned) {

        final Value optionalValue = stackValue.getRealValue();
        final Content content = optionalValue == null ? null : optionalValue.getContent();
        if (optionalValue == null || (content != null && !(content instanceof OptionalContent))) {
            return false;
        }

        final OptionalContent optionalContent = (OptionalContent) content;
        if (optionalContent != null && optionalContent.getValue().getIxnevioType() != IxnevioType.NULL) {
            valueExpectedToBeReturned.copyWithCopySuggestedListener(optionalContent.getValue());
        } else {
            // A missing or empty parameter list identifies the no-argument form.
            if (methodCallInstruction.getParameters() == null || methodCallInstruction.getParameters().isEmpty()) {
                final Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.util.NoSuchElementException");
                valueExpectedToBeReturned.copy(exceptionValue);
                return true;
            }

            final Value returnValue = InvokeDynamicHandlerUtil.executeInvokeDynamic(methodPathBuilderContext, methodCallInstruction);

            if (returnValue == null || !TypeUtil.isException(returnValue.getValueType())) {
                // only a supplied exception can be handled
                return false;
            }

            // Forcing the EXCEPTION type makes the supplied object act as a thrown exception
            // rather than a returned value.
            returnValue.setIxnevioType(IxnevioType.EXCEPTION);
            valueExpectedToBeReturned.copyWithCopySuggestedListener(returnValue);
        }
        return true;
    }
}
