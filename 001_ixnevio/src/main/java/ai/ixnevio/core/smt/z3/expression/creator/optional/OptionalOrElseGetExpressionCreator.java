/*
 * Models Optional.orElseGet: a known present optional returns its item without running the
 * supplier; otherwise the supplier lambda runs and its result becomes the return. An optional with
 * no content is fixed as empty before the supplier runs, so this path commits to the empty case.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;

public class OptionalOrElseGetExpressionCreator {
    public boolean handle(final MethodPathBuilderContext methodPathBuilderContext,
                          final MethodCallInstruction methodCallInstruction,
                          final StackValue stackValue,
                          final Value valueExpectedToBeReturned) {


        final Value optionalValue = stackValue.getRealValue();
        final Content content = optionalValue == null ? null : optionalValue.getContent();
        // False when the receiver is missing or holds content other than optional content.
        if (optionalValue == null || (content != null && !(content instanceof OptionalContent))) {
            return false;
        }

        OptionalContent optionalContent = (OptionalContent) content;

        // A NULL item falls through to running the supplier.
        if (optionalContent != null) {
            if (optionalContent.getValue().getIxnevioType() != IxnevioType.NULL) {
                valueExpectedToBeReturned.copyWithCopySuggestedListener(optionalContent.getValue());
                return true;
            }
        } else {
            // Recording the empty state on the optional keeps later calls on it consistent with
            // the supplier having been used.
            optionalContent = new OptionalContent(Value.builder().ixnevioType(IxnevioType.NULL).build());
            optionalValue.setContent(optionalContent);
        }

        final Value returnValue = InvokeDynamicHandlerUtil.executeInvokeDynamic(methodPathBuilderContext, methodCallInstruction);

        // No supplier result means the call cannot be modelled.
        if (returnValue == null) {
            return false;
        }

        valueExpectedToBeReturned.copyWithCopySuggestedListener(returnValue);
        return true;
    }
}
