/*
 * Collector content for a to-map step that records the stack values supplying the map's keys and
 * values; it hands its parent the TO_MAP collector type, the java.util.Map type name and an empty
 * list.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;

public class MapCollectorContent extends CollectorContent {

    StackValue keyStackValue;

    StackValue valueStackValue;

    public MapCollectorContent(StackValue keyStackValue, StackValue valueStackValue) {
        super(COLLECTOR_TYPE.TO_MAP, "java.util.Map", List.of());
        this.keyStackValue = keyStackValue;
        this.valueStackValue = valueStackValue;
    }

    public StackValue getKeyStackValue() {
        return keyStackValue;
    }

    public StackValue getValueStackValue() {
        return valueStackValue;
    }

    @Override
    @SuppressWarnings("java:S117")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MapCollectorContent)) return false;
        final MapCollectorContent other = (MapCollectorContent) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse equality
        // in both directions.
        if (!other.canEqual((Object) this)) return false;
        // Only the two stack values take part; state set up by the superclass constructor is not
        // compared.
        final Object this$keyStackValue = this.getKeyStackValue();
        final Object other$keyStackValue = other.getKeyStackValue();
        // Null-safe: two nulls match, one null against a non-null does not.
        if (this$keyStackValue == null ? other$keyStackValue != null : !this$keyStackValue.equals(other$keyStackValue)) return false;
        final Object this$valueStackValue = this.getValueStackValue();
        final Object other$valueStackValue = other.getValueStackValue();
        if (this$valueStackValue == null ? other$valueStackValue != null : !this$valueStackValue.equals(other$valueStackValue)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof MapCollectorContent;
    }

    @Override
    @SuppressWarnings("java:S117")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $keyStackValue = this.getKeyStackValue();
        // A null field contributes 43; with both fields null the result is (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($keyStackValue == null ? 43 : $keyStackValue.hashCode());
        final Object $valueStackValue = this.getValueStackValue();
        result = result * PRIME + ($valueStackValue == null ? 43 : $valueStackValue.hashCode());
        return result;
    }
}
