package ai.ixnevio.core.parser.asm.detector;

import ai.ixnevio.core.parser.asm.util.InstNodeUtil;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Class <code>LoopDetector</code>
 */
public class LoopDetector {

    private final MethodNodeWrapper methodWrapper;


    public LoopDetector(MethodNodeWrapper methodWrapper) {
        this.methodWrapper = methodWrapper;
    }

    /**
     * Method to detect the loops in a method
     * the algorithm is based on the fact that a loop has a label and a jump instruction back to that label
     * <p>
     * we collect all labels and instructions in a method
     * then we check if a jump instruction jumps to a label that was already seen
     * if so then we have a loop
     *
     * @return list of loop instructions
     */
    public List<LoopInformation> detectLoops() {

        // we collect all labels and jump instructions in a method

        List<LabelNode> completeLabels = new ArrayList<>();
        List<JumpInsnNode> previousBranchInsn = new ArrayList<>();
        List<AbstractInsnNode> previousInsn = new ArrayList<>();
        List<LoopInformation> resultLoopInstructions = new ArrayList<>();

        MethodNode node = methodWrapper.getMethod();
        InsnList insnList = node.instructions;

        AbstractInsnNode currentInsn = insnList.getFirst();

        // Instructions are visited once, in list order, so a jump counts as backward only when its
        // target label was already reached earlier in this walk.
        while (currentInsn != null) {

            if (currentInsn instanceof LabelNode labelNode) {
                completeLabels.add(labelNode);
            }
            if (currentInsn instanceof JumpInsnNode jumpInsn) {
                // Only backward jumps produce an entry, and each one produces its own, so a loop
                // with several back edges is reported more than once.
                if (!previousBranchInsn.contains(jumpInsn) && previousInsn.contains(jumpInsn.label)) {
                    // the jump instruction jumps back to a label already seen
                    // so the labels between that label and the jump form a loop
                    List<LabelNode> labels = findLabelsBetweenInstructions(jumpInsn.label, jumpInsn);
                    // Every label in the span lies before the current jump and was already
                    // collected. The list stays in instruction order, with one entry per label.
                    List<LabelNode> intersection = labels.stream().distinct().filter(completeLabels::contains).toList();

                    LabelNode firstLabel = intersection.stream().findFirst().orElse(null);
                    // Reduce keeps the last element, which is the label nearest the jump.
                    LabelNode lastLabel = intersection.stream().reduce((first, second) -> second).orElse(null);

                    List<String> allLabels = intersection.stream().map(methodWrapper::getLabelName).toList();

                    LineNumberNode lineNumberNodeFirstLabel = (firstLabel != null) ? InstNodeUtil.extractLineNumber(firstLabel) : null;
                    LineNumberNode lineNumberNodeLastLabel = (lastLabel != null) ? InstNodeUtil.extractLineNumber(lastLabel) : null;

                    // If the first or last label has no line number, the loop is dropped rather
                    // than reported with partial lines.
                    if (lineNumberNodeFirstLabel != null && lineNumberNodeLastLabel != null)
                        resultLoopInstructions.add(new LoopInformation(lineNumberNodeFirstLabel.line, lineNumberNodeLastLabel.line, allLabels));
                }

                previousBranchInsn.add(jumpInsn);
            }
            // This runs after the jump check, so later jumps can test against every node before
            // them, labels included.
            previousInsn.add(currentInsn);
            currentInsn = currentInsn.getNext();
        }


        return resultLoopInstructions;
    }

    /**
     * Method to find all labels between two instructions
     *
     * @param origin  origin instruction
     * @param destiny destination instruction
     * @return list of labels
     */
    private List<LabelNode> findLabelsBetweenInstructions(AbstractInsnNode origin, AbstractInsnNode destiny) {

        // Both ends are inclusive. If destiny does not come after origin, the walk runs to the end
        // of the list.
        List<LabelNode> labels = new ArrayList<>();

        AbstractInsnNode currentInsn = origin;
        while (currentInsn != null) {
            if (currentInsn instanceof LabelNode labelNode)
                labels.add(labelNode);
            if (currentInsn == destiny)
                break;
            currentInsn = currentInsn.getNext();
        }
        return new ArrayList<>(labels);

    }

}
