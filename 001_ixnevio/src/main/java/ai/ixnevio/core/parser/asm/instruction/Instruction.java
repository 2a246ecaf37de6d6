/*
 * Abstract base for parsed instructions: it keeps the position data taken from an InstructionInfo
 * (line number, label, index, name), a loop flag and the try/catch blocks that surround the
 * instruction. Subclasses must supply buildFingerprint, and may override
 * getListStackValueEvaluated to expose the stack values they consume. getMinRealValueUpdated reads
 * that list to find the smallest updated real value. Lombok generates the getters, and an
 * equals/hashCode over all six fields here, including the mutable loop flag and try/catch list.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public abstract class Instruction {

    private final int lineNumber;
    private final String label;
    private final int index;
    private final String name;
    /**
     * Defaults to false and is only changed through the setter after construction, so it takes
     * part in equals/hashCode from that point on.
     */
    private boolean nestedInLoop;
    /**
     * Starts empty, so isNestedInTryCatch reports false until the setter runs; the setter replaces
     * this reference with the caller's list.
     */
    private List<TryCatchBlockInformation> tryCatchBlocksSurrounding = new ArrayList<>();

    protected Instruction(InstructionInfo instructionInfo){
        this.lineNumber = instructionInfo.lineNumber();
        this.label = instructionInfo.label();
        this.index = instructionInfo.index();
        this.name = instructionInfo.name();
    }

    public String getIndexStr(){
        return "Index: " + index;
    }

    public void setNestedInLoop(boolean nestedInLoop) {
        this.nestedInLoop = nestedInLoop;
    }

    /**
     * True as soon as at least one surrounding block has been recorded.
     */
    public boolean isNestedInTryCatch(){
        return !this.tryCatchBlocksSurrounding.isEmpty();
    }

    public void setTryCatchBlocksSurrounding(List<TryCatchBlockInformation> tryCatchBlocksSurrounding) {
        this.tryCatchBlocksSurrounding = tryCatchBlocksSurrounding;
    }

    public String getSimpleName(){
        return this.getClass().getSimpleName();
    }

    /**
     * The default is a fresh empty list, so getMinRealValueUpdated yields 0 for any subclass that
     * does not override this.
     */
    public List<StackValue> getListStackValueEvaluated(){
        return new ArrayList<>();
    }

    /**
     * Invoke-dynamic values are skipped before taking the minimum; for example, values 5 and 3
     * plus one invoke-dynamic value give 3, while an empty list or only invoke-dynamic values give
     * 0L.
     */
    public Long getMinRealValueUpdated(){
        final StackValue stackValue = getListStackValueEvaluated().stream()
                .filter(sv -> !(sv instanceof InvokeDynamicStackValue))
                .min(Comparator.comparing(StackValue::getRealValueUpdated))
                .orElse(null);
        if (stackValue != null){
            return stackValue.getRealValueUpdated();
        }
        return 0L;
    }

    /**
     * Every subclass shown returns its toString here, so changing a toString format also changes
     * the fingerprint.
     */
    public abstract String buildFingerprint();

    @Override
    public String toString() {
        return "Instruction" +
                "{"+
                ", label='" + label + '\'' +
                ", name='" + name + '\'' +
                ", nestedInLoop=" + nestedInLoop +
                '}';
    }
}
