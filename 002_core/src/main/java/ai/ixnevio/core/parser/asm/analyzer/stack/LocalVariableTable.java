/*
 * Builds, from a method's local variable debug entries, a set of items each covering a slot over a
 * range of instruction indexes, and answers which variable holds a slot at a given instruction.
 * Entries with the same descriptor and name share one VariableStackValue. getOrCreateVariable adds
 * an open-ended item when nothing matches, so the set grows as the analysis proceeds.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.util.InsnNodeUtil;
import ai.ixnevio.core.parser.asm.util.LabelTracker;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class LocalVariableTable {
    private final Set<StackItem> localVariableItems;

    public LocalVariableTable(LabelTracker labelTracker, Map<String, String> typeVariableMap) {
        Map<String, VariableStackValue> deduplicateMap = new HashMap<>();
        MethodNode methodNode = labelTracker.getMethodNode();
        List<LocalVariableNode> localVariables = methodNode.localVariables != null ? methodNode.localVariables : new ArrayList<>();
        this.localVariableItems = localVariables.stream().map(lv -> {
            ImmutablePair<String, String> vType = extractVariableType(lv, typeVariableMap);
            // For example, two scopes of a variable "s" of type Ljava/lang/String; share one value
            // object and differ only in their StackItem slot and range.
            String dupeKeyEncode = lv.desc + lv.name;
            if (!deduplicateMap.containsKey(dupeKeyEncode)) {
                deduplicateMap.put(dupeKeyEncode, new VariableStackValue(Type.getType(lv.desc), vType.getKey(), vType.getValue(), lv.name));
            }
            VariableStackValue value = deduplicateMap.get(dupeKeyEncode);
            // The start label is adjusted before its index is taken, so a variable's store
            // instruction falls inside its own range.
            LabelNode start = adjustStartLabel(lv.start);
            int startIdx = InsnNodeUtil.indexOfInsn(labelTracker, start);
            int endIdx = InsnNodeUtil.indexOfInsn(labelTracker, lv.end);
            return new StackItem(lv.index, startIdx, endIdx, value);
        }).collect(Collectors.toSet());
    }

    /*
        When the start label directly follows the store instruction of the variable,
        the label before that store instruction is used as the start instead.
     */
    private LabelNode adjustStartLabel(LabelNode start) {
        // VarInsnNode also covers loads and RET, so any variable instruction just before the label
        // moves the start back.
        if (start.getPrevious() instanceof VarInsnNode) {
            return InsnNodeUtil.findPreviousLabel(start.getPrevious());
        }
        return start;
    }

    private ImmutablePair<String, String> extractVariableType(LocalVariableNode localVariable, Map<String, String> typeVariableMap) {
        return SignatureUtil.extractDeclarationType(localVariable.desc, localVariable.signature, typeVariableMap);
    }

    /**
     * First looks for an item whose closed range contains insnIndex at both ends, then for an
     * open-ended item starting at or before insnIndex, and otherwise creates one. For example,
     * slot 3 at instruction 10 with no entry creates (3, 10, open, "var3"); a query for slot 3 at
     * 25 then reuses it, while a query at 5 creates another item.
     */
    public StackItem getOrCreateVariable(int var, int insnIndex, Type type) {
        StackItem result = localVariableItems.stream()
                .filter(lv -> lv.getIndex() == var && insnIndex >= lv.getStart() && lv.getEnd() != null && insnIndex <= lv.getEnd())
                .findFirst().orElse(null);
        if (result != null) return result;

        result = localVariableItems.stream()
                .filter(lv -> lv.getIndex() == var && insnIndex >= lv.getStart() && lv.getEnd() == null)
                .findFirst().orElse(null);

        if (result == null) {
            // The type only matters when an item is created: the name becomes "var" followed by
            // the slot number, and there is no generic type.
            result = new StackItem(var, insnIndex, null, new VariableStackValue(type, TypeNameUtil.toClassName(type), null, "var" + var));
            localVariableItems.add(result);
        }
        return result;
    }
}
