/*
 * Shared flow for the filter, map and flatMap creators here: resolve the receiver optional, run
 * the lambda on its item, then let the subclass shape the result. A known empty optional
 * short-circuits to an empty result without running the lambda. An optional without content is
 * made present by creating a fresh item from its generic type and storing it as content, so the
 * lambda always has an input and later calls see the same item. Only the first lambda result is
 * handed to handleSpecific.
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
import org.apache.commons.lang3.tuple.Pair;

public abstract class OptionalHandlerExpressionCreator {
    /**
     * Returns false when the receiver is missing, holds non-optional content, or running the
     * lambda gives no result pairs; true otherwise.
     */
    public boolean handle(final MethodPathBuilderContext methodPathBuilderContext,
                          final MethodCallInstruction methodCallInstruction,
                          final StackValue stackValue,
                          final Value valueExpectedToBeReturned) {
        final List<Value> itemValues = new ArrayList<>();
        final Value optionalValue = stackValue.getRealValue();
        if (optionalValue == null) {
            return false;
        }
        final Content content = optionalValue.getContent();
        if (content != null) {
            if (!(content instanceof OptionalContent optionalContent)) {
                return false;
            }

            // Empty stays empty for all these operations, so an optional around a null item is
            // returned and the lambda is never invoked.
            if (optionalContent.getValue().getIxnevioType() == IxnevioType.NULL) {
                final Value nullValue = createNullValue(valueExpectedToBeReturned);
                valueExpectedToBeReturned.setContent(new OptionalContent(nullValue));
                return true;
            }
            itemValues.add(optionalContent.getValue());
        } else {
            // Defaulting to Object keeps extractClassAndGeneric from getting null, and the default
            // is written back onto the optional.
            if (Objects.isNull(optionalValue.getGenericValueType())) {
                optionalValue.setGenericValueType("java.lang.Object");
            }
            final ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(optionalValue.getGenericValueType());
            // The left part is used as the item class and the right as its generic type; the
            // optional's uuid is passed along when creating the item.
            final Value itemValue = methodPathBuilderContext.getValueCreator().createNewValue(typePair.getLeft(),
                    typePair.getRight(),
                    null,
                    optionalValue.getUuid(),
                    null);
            final OptionalContent optionalContent = new OptionalContent(itemValue);
            optionalValue.setContent(optionalContent);
            itemValues.add(itemValue);
        }

        final List<Pair<Value, Value>> returnPairs = InvokeDynamicHandlerUtil.executeInvokeDynamicForAllItems(methodPathBuilderContext,
                methodCallInstruction,
                itemValues);

        if (returnPairs.isEmpty()) {
            return false;
        }

        // Only the right side of the first pair, the lambda's return for the single item, is used.
        final Value returnValue = returnPairs.get(0).getRight();
        handleSpecific(valueExpectedToBeReturned, returnValue, optionalValue);

        return true;
    }

    protected abstract void handleSpecific(final Value valueExpectedToBeReturned, final Value returnValue, final Value optionalValue);

    /**
     * The null item's uuid is the expected return's uuid plus the suffix Item, e.g. abc becomes
     * abcItem.
     */
    Value createNullValue(final Value valueExpectedToBeReturned) {
        return Value.builder()
                .ixnevioType(IxnevioType.NULL)
                .uuid(valueExpectedToBeReturned.getUuid() + "Item")
                .build();
    }
}
