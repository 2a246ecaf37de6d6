/*
 * Base for parsed steps: it keeps the line number, label, index and name taken from an
 * InstructionData, plus loop and try/catch context set later through setters. Subclasses override
 * getInputValues to list the stack values they consume, and getEarliestValueTime scans that list
 * for the smallest timestamp. The subclasses here build their fingerprint from their own toString,
 * which ends with this class's text.
 */
package ai.ixnevio.core.parser.asm.instruction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;

public abstract class Instruction {

    private final int lineNumber;
    private final String label;
    private final int index;
    private final String name;
    /**
     * Defaults to false until setNestedInLoop is called.
     */
    private boolean nestedInLoop;
    /**
     * Starts empty, so hasTryCatchBlocksSurrounding is false until a list is set. The setter
     * stores the given list itself, so a null list would make hasTryCatchBlocksSurrounding throw.
     */
    private List<TryCatchBlockInformation> tryCatchBlocksSurrounding = new ArrayList<>();

    protected Instruction(InstructionData data) {
        this.lineNumber = data.getLineNumber();
        this.label = data.getLabel();
        this.index = data.getIndex();
        this.name = data.getName();
    }

    public String getIndexDescription() {
            // For example, index 12 gives "Index: 12".
            return "Index: " + index;
    }

    public void setNestedInLoop(boolean nestedInLoop) {
        this.nestedInLoop = nestedInLoop;
    }

    public boolean hasTryCatchBlocksSurrounding() {
        return !this.tryCatchBlocksSurrounding.isEmpty();
    }

    public void setTryCatchBlocksSurrounding(List<TryCatchBlockInformation> tryCatchBlocksSurrounding) {
        this.tryCatchBlocksSurrounding = tryCatchBlocksSurrounding;
    }

    public String getSimpleName() {
        return this.getClass().getSimpleName();
    }

    public List<StackValue> getInputValues() {
        return new ArrayList<>();
    }

    // Smallest timestamp among the input values, or 0 when there are none
    public Long getEarliestValueTime() {
        // For timestamps 5, 3 and 9 the minimum is 3. orElse(null) covers an empty input list,
        // which the return below turns into 0.
        StackValue earliest = getInputValues().stream()
                .min(Comparator.comparing(StackValue::getTimestamp))
                .orElse(null);
        if (earliest != null) {
            return earliest.getTimestamp();
        }
        return 0L;
    }

    public abstract String buildFingerprint();

    @Override
    public String toString() {
        // The line number and index are not printed, so the subclasses' fingerprints do not depend
        // on them.
        return "Instruction{" +
                ", label='" + label + '\'' +
                ", name='" + name + '\'' +
                ", nestedInLoop=" + nestedInLoop +
                '}';
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean isNestedInLoop() {
        return nestedInLoop;
    }

    public List<TryCatchBlockInformation> getTryCatchBlocksSurrounding() {
        return tryCatchBlocksSurrounding;
    }
}
