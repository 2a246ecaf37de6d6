package ai.ixnevio.core.parser.asm.detector;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Class <code>TryCatchBlockInformation</code> with methods and fields to work with try-catch blocks
 * into a method instructions
 */
@Data
public class TryCatchBlockInformation {
    private final int id;
    private final List<String> catchExceptions;
    /**
     * Indexes count every node in the instruction list, including labels and line number nodes.
     */
    private final int startIndex;

    private final int endIndex;

    private final int handlerIndex;

    private final int tryBlockStartLineNumber;
    private final int tryBlockEndLineNumber;
    private final int tryBlockHandlerLineNumber;

    public TryCatchBlockInformation(int id, int startIndex, int endIndex,
                                    int handlerIndex, String catchException,
                                    int tryBlockStartLineNumber, int tryBlockEndLineNumber, int tryBlockHandlerLineNumber) {
        this.id = id;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.handlerIndex = handlerIndex;
        // List.of rejects null, so catchException must be non-null. It is wrapped in a mutable
        // list so that more types can be added later.
        this.catchExceptions = new ArrayList<>(List.of(catchException));
        this.tryBlockStartLineNumber = tryBlockStartLineNumber;
        this.tryBlockEndLineNumber = tryBlockEndLineNumber;
        this.tryBlockHandlerLineNumber = tryBlockHandlerLineNumber;
    }

    /**
     * Given an index of an instruction, return true if the instruction is in a try block
     *
     * @param index index of an instruction
     * @return true if the instruction is in a try block
     */
    public boolean indexInTryBlock(int index) {
        // End is exclusive, as in the JVM exception table, so the end label itself lies outside
        // the try block.
        return index >= startIndex && index < endIndex;
    }

    public void addCatchException(String catchException) {
        catchExceptions.add(catchException);
    }
}
