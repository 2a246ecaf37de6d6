package ai.ixnevio.core.parser.asm.detector;

import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.InstNodeUtil;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

/**
 * Class <code>TryCatchDetector</code> with methods and fields to find try catch blocks
 */
public class TryCatchDetector {

    /**
     * Ids are unique across all detectors that share this counter. Only a new start/end/handler
     * triple takes an id.
     */
    private final AtomicInteger nextTryCatchBlockId;

    private final List<TryCatchBlockInformation> blocks;

    public TryCatchDetector(AtomicInteger nextTryCatchBlockId, MethodNodeWrapper method) {
        this.nextTryCatchBlockId = nextTryCatchBlockId;
        // Blocks are computed once, here, so later changes to the method's try-catch list are not
        // seen.
        this.blocks = findBlocks(method);
    }

    /**
     * Find the try catch blocks in a method and maps it in an object with execution meaning
     * Also this method extracts the catch exceptions
     *
     * @param wrapper wrap with the method having the try catch blocks
     * @return a list of try catch blocks
     */
    private List<TryCatchBlockInformation> findBlocks(MethodNodeWrapper wrapper) {
        MethodNode method = wrapper.getMethod();
        List<TryCatchBlockNode> nodes = method.tryCatchBlocks;
        List<TryCatchBlockInformation> ret = new ArrayList<>();

        for (TryCatchBlockNode node : nodes) {

            // if the block has no catch type then we skip it
            if (node.type == null) {
                // A null type marks a handler for any exception, as used for finally, so such
                // handlers never appear in the result.
                continue;
            }
            LabelNode startLabel = node.start;
            LabelNode endLabel = node.end;
            LabelNode handlerLabel = node.handler;

            int startIndex = wrapper.getMethod().instructions.indexOf(startLabel);
            int endIndex = wrapper.getMethod().instructions.indexOf(endLabel);
            int handlerIndex = wrapper.getMethod().instructions.indexOf(handlerLabel);

            // find if a block with the same start, end and handler was already added to the list of blocks
            TryCatchBlockInformation tryCatchBlockInformationAdded = ret.stream()
                    .filter(b -> b.getStartIndex() == startIndex
                            && b.getEndIndex() == endIndex
                            && b.getHandlerIndex() == handlerIndex)
                    .findFirst()
                    .orElse(null);

            // Entries with the same start, end and handler, such as those from a multi-catch
            // clause, merge into one block. That block lists each type in table order.
            if (tryCatchBlockInformationAdded == null) {
                int tryBlockStartLineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumberFromNode(startLabel));
                int tryBlockEndLineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumberFromNode(endLabel));
                int tryBlockHandlerLineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumberFromNode(handlerLabel));

                ret.add(new TryCatchBlockInformation(nextTryCatchBlockId.getAndIncrement(),
                        startIndex,
                        endIndex,
                        handlerIndex,
                        AsmClassUtil.obtainClassNameFromInternalType(node.type),
                        tryBlockStartLineNumber,
                        tryBlockEndLineNumber,
                        tryBlockHandlerLineNumber));

            } else tryCatchBlockInformationAdded.addCatchException(AsmClassUtil.obtainClassNameFromInternalType(node.type));


        }
        return ret;

    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<TryCatchBlockInformation> getBlocks() {
        return this.blocks;
    }

    // given an index of an instruction return the try blocks that contain that instruction
    public List<TryCatchBlockInformation> tryBlocksByIndex(int index) {
        // Nested try blocks can all contain the index, so several blocks may be returned, in table
        // order. An empty list means the index is outside every try block.
        return getBlocks().stream().filter(b -> b.indexInTryBlock(index)).toList();
    }

}
