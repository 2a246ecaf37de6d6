/*
 * Collector content for the TO_MAP collector type. Its result type is fixed as java.util.Map, and
 * the parent gets an empty list. It keeps the four stack values taken from the analyzed code: the
 * key, value, merge and supply operands.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class MapCollectorContent extends CollectorContent {
    private final StackValue keyStackValue;
    private final StackValue valueStackValue;
    private final StackValue mergeStackValue;
    private final StackValue supplyStackValue;

    public MapCollectorContent(StackValue keyStackValue, StackValue valueStackValue, StackValue mergeStackValue, StackValue supplyStackValue) {
        super(COLLECTOR_TYPE.TO_MAP, "java.util.Map", List.of());
        this.keyStackValue = keyStackValue;
        this.valueStackValue = valueStackValue;
        this.mergeStackValue = mergeStackValue;
        this.supplyStackValue = supplyStackValue;
    }

}
