/*
 * Describes one local variable slot over a range of instruction indexes, together with the
 * VariableStackValue it holds. The fields are final, and LocalVariableTable matches slot and range
 * against instruction indexes.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;

import java.util.Objects;

public class StackItem {

    private final int index;
    private final int start;
    /**
     * A null end marks an open-ended item created when no debug entry matched.
     */
    private final Integer end;
    private final VariableStackValue value;

    public StackItem(int index, int start, Integer end, VariableStackValue value) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public int getStart() {
        return start;
    }

    public Integer getEnd() {
        return end;
    }

    public VariableStackValue getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StackItem stackItem = (StackItem) o;
        // All four fields take part in equality, which is consistent with hashCode, so items that
        // differ only in range stay distinct in a set.
        return index == stackItem.index && start == stackItem.start && Objects.equals(end, stackItem.end) && Objects.equals(value, stackItem.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, start, end, value);
    }

    @Override
    public String toString() {
        // The value must be non-null here, since its reference and class type are read without a
        // check.
        return "StackItem{" +
                "index=" + index +
                ", name='" + getValue().getReference() + '\'' +
                ", classType='" + getValue().getClassType() + '\'' +
                '}';
    }
}
