package ai.ixnevio.core.parser.asm.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Utility class for tracking and managing ASM LabelNode objects.
 *
 * <p>ASM represents labels as LabelNode objects, but these don't have readable names.
 * This class assigns simple, readable names (L0, L1, L2, etc.) to labels and provides
 * mapping between LabelNode objects and their names for easier analysis of bytecode.</p>
 *
 */
public class LabelTracker {

  /**
   * The method node being analyzed for labels.
   * This provides the context for label collection and naming.
   */
  private final MethodNode methodNode;

  /**
   * Map that assigns readable names to ASM Label objects.
   *
   * <p>Labels are assigned sequential names (L0, L1, L2, etc.) in the order they
   * are encountered during collection.</p>
   */
  private final Map<Label, String> labelNames = new LinkedHashMap<>();

  /**
   * Constructs a new LabelTracker for the specified method node.
   *
   * <p>The constructor immediately triggers label collection, assigning names
   * to all labels found in the method.</p>
   *
   * @param methodNode The method node to track labels for
   */
  public LabelTracker(MethodNode methodNode) {
    // Labels are collected once here, so labels added to the method later get no name and
    // getLabelName returns null for them.
    this.methodNode = methodNode;
    collectLabels();
  }

  /**
   * Gives all the labels in the methodNode a readable name.
   *
   * <p>This method iterates through all instructions in the method and assigns
   * sequential names to any LabelNode instances found.</p>
   */
  private void collectLabels() {
    AbstractInsnNode insn = methodNode.instructions.getFirst();
    while (insn != null) {
      // The containsKey guard gives a Label seen twice only its first name, keeping names dense:
      // L0, L1, ... in instruction order.
      if (insn instanceof LabelNode labelNode && !labelNames.containsKey(labelNode.getLabel())) {
        labelNames.put(labelNode.getLabel(), "L" + labelNames.size());
      }
      insn = insn.getNext();
    }
  }

  /**
   * Returns the readable label name for the given LabelNode.
   *
   * <p>If the LabelNode is null, returns an empty string. If the label
   * hasn't been collected, returns null.</p>
   *
   * @param labelNode The LabelNode to get the name for
   * @return The readable label name (e.g., "L0", "L1"), or empty string if null, or null if not found
   */
  public String getLabelName(LabelNode labelNode) {
    if (labelNode == null) {
      // Null input gives "" so callers can tell it apart from an uncollected label, which gives
      // null.
      return "";
    }
    return labelNames.get(labelNode.getLabel());
  }

  /**
   * Returns the method node associated with this label tracker.
   *
   * @return The MethodNode being tracked
   */
  public MethodNode getMethodNode() {
    return methodNode;
  }

}
