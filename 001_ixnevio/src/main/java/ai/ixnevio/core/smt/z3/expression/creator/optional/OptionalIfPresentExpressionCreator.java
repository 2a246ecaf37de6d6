/*
 * Models Optional.ifPresent: the consumer lambda runs on the optional's item when one may exist,
 * only for its side effects, since nothing is returned. A known empty optional leaves the item
 * list empty, so the consumer receives no item. An optional with no content is made present with a
 * fresh item built from its generic type and stored as content. Unlike the shared handler, no
 * result value is produced or shaped.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class OptionalIfPresentExpressionCreator {
    /**
     * Returns false only when the receiver value is missing or holds non-optional content; every
     * other path returns true.
     */
    public boolean handle(final MethodPathBuilderContext methodPathBuilderContext,
                          final MethodCallInstruction methodCallInstruction,
                          final StackValue stackValue) {

        final List<Value> itemValues = new ArrayList<>();
        final Value optionalValue = stackValue.getRealValue();
        if (optionalValue == null) {
            return false;
        }

        final Content suggestedContent = optionalValue.getContent();
        if (suggestedContent != null) {
            if (!(suggestedContent instanceof OptionalContent optionalContent)) {
                return false;
            }

            // A NULL item means empty, so nothing is added and the consumer gets no item.
            if (optionalContent.getValue().getIxnevioType() != IxnevioType.NULL) {
                itemValues.add(optionalContent.getValue());
            }

        } else {
            // Defaults the generic type to Object, as the shared handler does, and stores it back
            // on the optional.
            if (Objects.isNull(optionalValue.getGenericValueType())) {
                optionalValue.setGenericValueType("java.lang.Object");
            }
            final ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(optionalValue.getGenericValueType());
            final Value itemValue = methodPathBuilderContext.getValueCreator().createNewValue(typePair.getLeft(),
                    typePair.getRight(),
                    null,
                    optionalValue.getUuid(),
                    null);
            // Storing the new item as content fixes this optional as present for later calls on
            // the same value.
            final OptionalContent optionalContent = new OptionalContent(itemValue);
            optionalValue.setContent(optionalContent);
            itemValues.add(itemValue);
        }
        // The lambda results are ignored; only the effects of running the consumer count.
        InvokeDynamicHandlerUtil.executeInvokeDynamicForAllItems(methodPathBuilderContext,
                methodCallInstruction,
                itemValues);
        return true;
    }
}
