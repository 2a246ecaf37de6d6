/*
 * Collects the element of an optional value and passes it to
 * StreamElementResolver.resolveStreamPairs for the given call. A known present element is the only
 * entry, and a known empty optional passes an empty list. An optional without content gets a newly
 * created element of its generic type, stored as its OptionalContent so that later steps share it.
 * Returns false only when there is no value or its content is not OptionalContent.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamElementResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OptionalValueHandler {
    public boolean resolveOptional(ClassLoader classLoader, MethodExecutionState state,
                                   MethodCallInstruction call, StackValue original) {
        List<Value> pairs = new ArrayList<>();
        var optionalValue = original.getValue();
        if (optionalValue == null)
            return false;

        StreamElementResolver resolver = new StreamElementResolver(classLoader);
        var oContent = optionalValue.getContent();
        if (oContent != null) {
            if (!(oContent instanceof OptionalContent)) {
                return false;
            }

            var oc = (OptionalContent) oContent;
            if (oc.getValue().getIxnevioType() != IxnevioType.NULL)
                pairs.add(oc.getValue());
        } else {
            // Without a generic type, the element defaults to java.lang.Object, and the optional
            // keeps that type from then on.
            if (Objects.isNull(optionalValue.getGenericValueType()))
                optionalValue.setGenericValueType("java.lang.Object");

            var pair = ClassUtil.extractClassAndGeneric(optionalValue.getGenericValueType());
            // The new element reuses the optional's uuid.
            var value = state.getValueCreator().createNewValue(pair.getLeft(), pair.getRight(), null, optionalValue.getUuid(), null);
            optionalValue.setContent(new OptionalContent(value));
            pairs.add(value);
        }

        resolver.resolveStreamPairs(state, call, pairs);

        return true;
    }
}
