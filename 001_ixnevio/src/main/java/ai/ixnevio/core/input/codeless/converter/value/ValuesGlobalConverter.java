/*
 * Turns a Value into a ValueConverterResult by handing it to the first converter in a fixed list
 * that accepts it and yields a result. It also remembers the values each result analyzed. convert
 * runs the conversion, then checks the value's UUID against the values recorded by earlier calls.
 * An unseen value returns the full result and records its analyzed values, while a repeat returns
 * a copy without inputs, flagged as already handled. The record lives in the instance, so results
 * depend on the order of convert calls.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResultWithDeclarationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ValuesGlobalConverter {

    /**
     * Filled only by convert with each new result's analyzed values and never cleared here, so the
     * repeat check covers every earlier call on this instance.
     */
    private final List<Value> analyzedValues = new ArrayList<>();

    /**
     * Order is priority: the first converter whose apply accepts the value and whose convert
     * returns non-null decides the result.
     */
    private final List<ValueConverter> converters = List.of(
            DependencyInjector.getInstanceFromInjector(ValueBasicConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueMockConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueStubConverter.class),
            DependencyInjector.getInstanceFromInjector(ValuePairConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueCollectionConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueArrayConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueThisConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueNullConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueNotNullConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueAnyConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueVoidConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueUnknownConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueClassConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueEnumConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueOptionalConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueIteratorConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueExceptionConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueInputStreamConverter.class),
            DependencyInjector.getInstanceFromInjector(ValueStringBuilderConverter.class),
            DependencyInjector.getInstanceFromInjector(ValuePrivateInnerClassOrLambdaConverter.class)
    );

    ValuesGlobalConverter() {

    }

    public static ValuesGlobalConverter getInstance() {
        return DependencyInjector.getInstanceFromInjector(ValuesGlobalConverter.class);
    }

    public ValueConverterResultWithDeclarationInfo convert(CodelessConverterContext context, Value value) {
        ValueConverterResult result = convertValueToResult(context, value);

        // Checked after converting but before recording, so the current result's own values never
        // make the current value look repeated.
        if (alreadyHandledValue(value)) {
            return new ValueConverterResultWithDeclarationInfo(result.copyWithoutInputs(), true);
        }
        analyzedValues.addAll(result.getAnalyzedValues());
        return new ValueConverterResultWithDeclarationInfo(result);
    }

    private ValueConverterResult convertValueToResult(CodelessConverterContext context, Value value) {
        // A missing UUID is only logged and conversion continues; Objects.equals in
        // alreadyHandledValue then treats any two null UUIDs as the same value.
        if (value.getUuid() == null) {
            log.error("Found value without UUID - {}", value);
        }
        // The stream is lazy, so converters after the first non-null result are never asked; if
        // apply accepts but convert returns null, the next one is tried.
        return converters.stream()
                .map(converter -> {
                    boolean apply = converter.apply(value);
                    if (apply) {
                        return converter.convert(context, value);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Fail to find converter for value: " + value));
    }

    public boolean alreadyHandledValue(Value value) {
        return analyzedValues.stream()
                .anyMatch(v -> Objects.equals(v.getUuid(), value.getUuid()));
    }
}
