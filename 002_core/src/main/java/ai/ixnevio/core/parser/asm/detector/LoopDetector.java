/*
 * Finds loops in one method's bytecode by walking its instruction list once and treating any jump
 * whose target label was already passed as a backward jump that closes a loop. For each such jump
 * it gathers the labels between the target and the jump, resolves a source line for the first and
 * last of them, and records a LoopInformation with the tracker's names for those labels. The
 * LabelTracker supplies both the method node and the label names.
 */
package ai.ixnevio.core.parser.asm.detector;

import ai.ixnevio.core.parser.asm.util.InsnNodeUtil;
import ai.ixnevio.core.parser.asm.util.LabelTracker;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;

public class LoopDetector {

	/**
	 * Source of the method node being scanned and of the display names for its labels.
	 */
	private final LabelTracker methodContext;

	public LoopDetector(LabelTracker methodContext) {
		this.methodContext = methodContext;
	}

	/**
	 * Returns loops in the order their closing jumps appear; an empty method, or one with no
	 * backward jumps, yields an empty list.
	 */
	public List<LoopInformation> findLoops() {
		List<LabelNode> labelList = new ArrayList<>();
		List<AbstractInsnNode> jumpList = new ArrayList<>();
		List<AbstractInsnNode> insnList = new ArrayList<>();
		List<LoopInformation> loopInformationList = new ArrayList<>();

		AbstractInsnNode insn = methodContext.getMethodNode().instructions.getFirst();
		while (insn != null) {
			if (insn instanceof LabelNode labelNode) {
				labelList.add(labelNode);
			}
			if (insn instanceof JumpInsnNode jumpInsnNode) {
				if (!jumpList.contains(jumpInsnNode)) {
					// The target is in insnList only if it came earlier, so the jump points
					// backwards. collectLabels walks forward from the target, and the labelList
					// filter keeps only labels already passed. The range therefore runs from the
					// target up to this jump: for L0 … L1 … GOTO L0 it gives [L0, L1].
					if (insnList.contains(jumpInsnNode.label)) {
						/* We have a loop here! */
						List<LabelNode> labels = collectLabels(jumpInsnNode.label, jumpInsnNode).stream().distinct().filter(labelList::contains).toList();
						LabelNode loopLabelStart = labels.stream().findFirst().orElse(null);
						LabelNode loopLabelFinish = labels.stream().reduce((first, last) -> last).orElse(null);
						List<String> loopLabelName = labels.stream().map(methodContext::getLabelName).toList();
						LineNumberNode loopStartLine = loopLabelStart != null ? InsnNodeUtil.findPreviousLineNumber(loopLabelStart) : null;
						LineNumberNode loopEndLine = loopLabelFinish != null ? InsnNodeUtil.findPreviousLineNumber(loopLabelFinish) : null;
						// A loop is dropped when either end has no line number, so methods without
						// line info report no loops.
						if (loopStartLine != null && loopEndLine != null) {
							loopInformationList.add(new LoopInformation(loopStartLine.line, loopEndLine.line, loopLabelName));
						}
					}
				}
				jumpList.add(jumpInsnNode);
			}
			// Recorded after the checks so later jumps can tell whether their target lies behind
			// them.
			insnList.add(insn);
			insn = insn.getNext();
		}
		return loopInformationList;
	}

	private List<LabelNode> collectLabels(AbstractInsnNode start, AbstractInsnNode end) {
		List<LabelNode> labelNodes = new ArrayList<>();
		AbstractInsnNode labelNode = start;
		while (labelNode != null) {
			if (labelNode instanceof LabelNode) {
				labelNodes.add((LabelNode) labelNode);
			}
			if (start == end) {
				break;
			}
			labelNode = labelNode.getNext();
		}
		return new ArrayList<>(labelNodes);
	}

}
