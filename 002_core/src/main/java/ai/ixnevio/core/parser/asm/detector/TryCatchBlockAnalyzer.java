/*
 * Builds, once at construction, a list of the typed catch entries of a method's exception table.
 * Entries that share the same start, end and handler instruction indices are merged into one
 * TryCatchBlockInformation listing several exception class names. The list can then be queried for
 * the blocks whose protected range contains a given instruction index.
 */
package ai.ixnevio.core.parser.asm.detector;

import ai.ixnevio.core.parser.asm.util.InsnNodeUtil;
import ai.ixnevio.core.parser.asm.util.LabelTracker;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

public class TryCatchBlockAnalyzer {

	/**
	 * Shared id source; each new merged block takes the next value, so several analyzers given the
	 * same counter hand out distinct ids.
	 */
	private final AtomicInteger idCounter;

	private final List<TryCatchBlockInformation> tryCatchBlocks;

	public TryCatchBlockAnalyzer(AtomicInteger idCounter, LabelTracker labelTracker) {
		this.idCounter = idCounter;
		// The exception table is read only here, so later changes to the method node are not
		// reflected.
		this.tryCatchBlocks = collectBlocks(labelTracker);
	}

	private List<TryCatchBlockInformation> collectBlocks(LabelTracker labelTracker) {
		List<TryCatchBlockNode> tryCatchBlockNodes = labelTracker.getMethodNode().tryCatchBlocks;
		List<TryCatchBlockInformation> tryCatchBlocks = new ArrayList<>();
		for (TryCatchBlockNode tryCatchBlockNode : tryCatchBlockNodes) {
			// A null type is a catch-any entry, as emitted for finally; such entries are skipped
			// and never counted.
			if (tryCatchBlockNode.type == null) {
				continue;
			}
			LabelNode startLabel = tryCatchBlockNode.start;
			LabelNode endLabel = tryCatchBlockNode.end;
			LabelNode handlerLabel = tryCatchBlockNode.handler;
			int startIndex = labelTracker.getMethodNode().instructions.indexOf(startLabel);
			int endIndex = labelTracker.getMethodNode().instructions.indexOf(endLabel);
			int handlerIndex = labelTracker.getMethodNode().instructions.indexOf(handlerLabel);
			// Entries are matched by position alone: a multi-catch like catch (A | B e) yields two
			// entries with the same range and handler, which end up as one block listing A and B.
			TryCatchBlockInformation tryCatchBlockInformation = tryCatchBlocks.stream()
					.filter(x -> x.getStartIndex() == startIndex && x.getEndIndex() == endIndex && x.getHandlerIndex() == handlerIndex)
					.findFirst()
					.orElse(null);
			if (tryCatchBlockInformation == null) {
				int startLine = InsnNodeUtil.getLineNumber(InsnNodeUtil.findLineNumber(startLabel));
				int endLine = InsnNodeUtil.getLineNumber(InsnNodeUtil.findLineNumber(endLabel));
				int handlerLine = InsnNodeUtil.getLineNumber(InsnNodeUtil.findLineNumber(handlerLabel));
				// An id is drawn only when a block is created, never for a merged duplicate.
				tryCatchBlocks.add(new TryCatchBlockInformation(idCounter.getAndIncrement(), startIndex, endIndex, handlerIndex, TypeNameUtil.getClassNameFromInternal(tryCatchBlockNode.type), startLine, endLine, handlerLine));
			} else {
				tryCatchBlockInformation.addCatchException(TypeNameUtil.getClassNameFromInternal(tryCatchBlockNode.type));
			}
		}
		return tryCatchBlocks;
	}

	public List<TryCatchBlockInformation> getTryCatchBlocks() {
		return tryCatchBlocks;
	}

	/**
	 * The end index is exclusive: a block with start 5 and end 12 covers indices 5 through 11.
	 */
	public List<TryCatchBlockInformation> findBlocksCovering(int instructionIndex) {
		return getTryCatchBlocks().stream().filter(x -> x.covers(instructionIndex)).toList();
	}

}
