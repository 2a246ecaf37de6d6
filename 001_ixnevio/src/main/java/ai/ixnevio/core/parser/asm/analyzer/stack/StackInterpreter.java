/*
 * Resolves a method's local variable slots to shared variable values using its local variable
 * table. Each table entry becomes an item with its slot, the instruction range where it is
 * visible, and a value shared by entries of the same descriptor and name. getLocalByIndex picks
 * the item covering an instruction, and creates and keeps an open-ended "var" item when none does,
 * so later lookups in that slot find it.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.InstNodeUtil;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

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
import org.objectweb.asm.tree.VarInsnNode;

public class StackInterpreter {

    public static StackInterpreter create(MethodNodeWrapper wrapper, Map<String, String> formalTypesMap) {
        return new StackInterpreter(wrapper, formalTypesMap);
    }

    private final Set<StackItemInterpreter> locals;

    private StackInterpreter(MethodNodeWrapper wrapper, Map<String, String> formalTypesMap) {
        // Entries with the same descriptor and name, such as two loop counters both called i of
        // type I, get one shared value object.
        Map<String, VariableStackValue> mapByTypeAndName = new HashMap<>();
        // Without a table no items exist, so every lookup creates a synthetic item.
        List<LocalVariableNode> nodes = wrapper.getMethod().localVariables != null ? wrapper.getMethod().localVariables : new ArrayList<>();
        this.locals = nodes.stream().map(n -> {
            var variableType = getLocalVariableType(n, formalTypesMap);
            String key = n.desc + n.name;
            if (!mapByTypeAndName.containsKey(key)) {
                Type asmType = Type.getType(n.desc);
                mapByTypeAndName.put(key, new VariableStackValue(asmType, variableType.getKey(), variableType.getValue(), n.name));
            }
            VariableStackValue stackValueVariable = mapByTypeAndName.get(key);

            int startIndex = InstNodeUtil.extractIndex(wrapper, getRealStartLabel(n.start));
            int endIndex = InstNodeUtil.extractIndex(wrapper, n.end);
            return new StackItemInterpreter(n.index, startIndex, endIndex, stackValueVariable);
        }).collect(Collectors.toSet());
    }

    /**
     * Starting at the preceding store lets a lookup at the instruction that first writes the
     * variable already find it.
     */
    private LabelNode getRealStartLabel(LabelNode startLabel) {
        // A variable store right before the start label moves the start to that store's label
        if (startLabel.getPrevious() instanceof VarInsnNode) {
            return InstNodeUtil.extractLabel(startLabel.getPrevious());
        }
        return startLabel;
    }

    private ImmutablePair<String, String> getLocalVariableType(LocalVariableNode localVariable, Map<String, String> formalTypesMap) {
        return SignatureUtil.extractDeclarationType(localVariable.desc, localVariable.signature, formalTypesMap);
    }

    /**
     * Checks closed ranges first, then open-ended items that started at or before the instruction.
     * Example: slot 3 is named from 10 to 25. Instruction 12 gets that item; instruction 30 gets a
     * new "var3" item starting at 30, which instruction 40 then finds in the second pass.
     */
    public StackItemInterpreter getLocalByIndex(int varIndex, int instructionIndex, Type type) {
        StackItemInterpreter interpreterStackItem = locals.stream()
                .filter(l ->
                    l.getIndex() == varIndex
                    && (
                                instructionIndex >= l.getStartIndex()
                                &&
                                l.getEndIndex() != null
                                && instructionIndex <= l.getEndIndex())
                )
                .findFirst()
                .orElse(null);
        if (interpreterStackItem != null) {
            return interpreterStackItem;
        }
        // When several open-ended items match, which one is returned depends on set iteration
        // order.
        interpreterStackItem = locals.stream()
                .filter(l ->
                        l.getIndex() == varIndex
                        &&
                        instructionIndex >= l.getStartIndex()
                        && l.getEndIndex() == null)
                .findFirst()
                .orElse(null);
        if (interpreterStackItem == null) {
            interpreterStackItem = new StackItemInterpreter(varIndex, instructionIndex, null,
                    new VariableStackValue(type, AsmClassUtil.getClassName(type), null, "var" + varIndex));
            locals.add(interpreterStackItem);
        }
        return interpreterStackItem;
    }

}
