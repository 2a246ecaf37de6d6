/*
 * Describes one local variable slot over an instruction range and the value it resolves to. A null
 * end index marks an item created on demand that stays valid from its start onward. Equality uses
 * all four fields, letting StackInterpreter's set merge identical table entries.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;

import java.util.Objects;

public class StackItemInterpreter {

    private final int index;
    private final int startIndex;
    /**
     * Boxed so that null can mark an open-ended range; lookups compare it only after checking for
     * null.
     */
    private final Integer endIndex;
    private final VariableStackValue parserStackValueVariable;


    public StackItemInterpreter(int index, int startIndex, Integer endIndex, VariableStackValue parserStackValueVariable) {
        this.index = index;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.parserStackValueVariable = parserStackValueVariable;
    }

    public int getIndex() {
        return index;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public VariableStackValue getParserStackValueVariable() {
        return parserStackValueVariable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StackItemInterpreter that = (StackItemInterpreter) o;
        // Two items for the same slot and range but with different variable values stay distinct
        // in a set.
        return index == that.index && startIndex == that.startIndex && Objects.equals(endIndex, that.endIndex) && Objects.equals(parserStackValueVariable, that.parserStackValueVariable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, startIndex, endIndex, parserStackValueVariable);
    }

    @Override
    public String toString() {
        // Reads the name and class type from the variable value, so that value must be non-null.
        return "StackItem{" +
                "index=" + index +
                ", name='" + getParserStackValueVariable().getReference() + '\'' +
                ", classType='" + getParserStackValueVariable().getClassType() + '\'' +
                '}';
    }
}
