/*
 * Wraps a MethodNode and names its labels L0, L1 and so on, in instruction order, when it is
 * constructed. Later changes to the instructions are not reflected in these names.
 */
package ai.ixnevio.core.parser.asm.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;

public class MethodNodeWrapper {
    private final MethodNode node;
    private final Map<Label, String> labelNames = new LinkedHashMap<>();

    public MethodNodeWrapper(MethodNode node) {
        this.node = node;
        buildLabelNames();
    }

    private void buildLabelNames() {
        InsnList insnList = node.instructions;
        for (AbstractInsnNode currentInsn = insnList.getFirst(); currentInsn != null; currentInsn = currentInsn.getNext()) {
            if (currentInsn instanceof LabelNode labelNode) {
                // A label seen a second time keeps its first name, so names stay numbered by first
                // appearance.
                if (!labelNames.containsKey(labelNode.getLabel())) {
                    labelNames.put(labelNode.getLabel(), "L" + labelNames.size());
                }
            }
        }
    }

    public String getLabelName(LabelNode labelNode) {
        if (labelNode == null) {
            // A null label gives an empty string, while a label not in the map gives null.
            return "";
        }
        return labelNames.get(labelNode.getLabel());
    }

    public MethodNode getMethod() {
        return node;
    }
}
