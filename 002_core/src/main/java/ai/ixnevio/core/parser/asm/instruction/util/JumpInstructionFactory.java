/*
 * Builds the analyzer's Instruction objects for an ASM method's conditional jumps, GOTO and table
 * or lookup switches. Where it can, it attaches the source branch expression that each branch
 * matches. The constructor first numbers the conditional jumps (JumpInsnNodes other than GOTO and
 * JSR) on each source line, in instruction order. createIfInstruction later uses that number to
 * ask the source parser for the matching branch expression. The switch factories pair each case
 * label with a branch index and put the default after the explicit cases.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.GotoInstruction;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.util.InsnNodeUtil;
import ai.ixnevio.core.parser.asm.util.LabelTracker;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;
import ai.ixnevio.core.parser.source.JavaSourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.stream.Streams;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;

public class JumpInstructionFactory {
    
    /**
     * Supplies the method node whose instruction list gives every index used here, and turns label
     * nodes into label names.
     */
    private final LabelTracker          wrapper;
    /**
     * May be null; every source lookup is then skipped and each branch expression stays null.
     */
    private final JavaSourceParser    sourceCode;
    /**
     * For each source line, the position of each conditional jump among that line's jumps; filled
     * by the constructor and read by createIfInstruction.
     */
    private final Map<Integer, IfsByLine> numberOfIfsByLine;
    
    /**
     * Counts the conditional jumps of one source line, mapping a jump's instruction index to its
     * 0-based order of first registration.
     */
    static class IfsByLine {
        private final Integer               line;
        private final Map<Integer, Integer> mapInstructionIndexToIfIndex = new HashMap<>();
        
        public IfsByLine(Integer line, int instructionIndex) {
            this.line = line;
            // The first jump is seeded with 0, so the getIndexNewIfInstruction call that follows
            // finds it present and returns 0.
            this.mapInstructionIndexToIfIndex.put(instructionIndex, 0);
        }
        
        /**
         * Returns the stored position for a known instruction index, or assigns the next one: the
         * mapping function runs before insertion, so size() equals the number of jumps already
         * seen. For jumps at instruction indexes 12, 17 and 25 on one line the positions are 0, 1
         * and 2, and asking again for 17 still gives 1.
         */
        public int getIndexNewIfInstruction(int instructionIndex) {
            return mapInstructionIndexToIfIndex.computeIfAbsent(instructionIndex, (i) -> mapInstructionIndexToIfIndex.size());
        }
        
        public Integer getLine() {
            return line;
        }
        
        public Map<Integer, Integer> getMapInstructionIndexToIfIndex() {
            return mapInstructionIndexToIfIndex;
        }
    }
    
    public JumpInstructionFactory(LabelTracker wrapper, JavaSourceParser sourceCode) {
        this.wrapper = wrapper;
        this.sourceCode = sourceCode;
        this.numberOfIfsByLine = new HashMap<>();
        InsnList instructions = this.wrapper.getMethodNode().instructions;
        // Number the conditional jumps of each source line in instruction order
        Streams.of(instructions)
                .filter(JumpInsnNode.class::isInstance)
                .forEach(node -> {
                    // GOTO and JSR are left out, so positions count only the conditional jumps
                    // that createIfInstruction handles.
                    if ( !List.of(Opcodes.GOTO, Opcodes.JSR).contains(node.getOpcode())) {
                        // The line comes from the nearest preceding line-number node, derived the
                        // same way as in createJumpInstruction, so both use the same map key.
                        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
                        int indexInstruction = instructions.indexOf(node);
                        this.numberOfIfsByLine.computeIfAbsent(
                                line, (i) -> new IfsByLine(i, indexInstruction)
                        ).getIndexNewIfInstruction(indexInstruction);
                    }
                });
    }
    
    public Instruction createJumpInstruction(AbstractInsnNode node, StackValue operand1) {
        return createJumpInstruction(node, operand1, null);
    }
    
    public Instruction createJumpInstruction(AbstractInsnNode node, StackValue operand1,
                                             StackValue operand2) {
        JumpInsnNode jumpInsn = (JumpInsnNode) node;
        // Line and label are taken from the nearest preceding line-number and label nodes, not
        // from the jump target.
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        String label = toLabelName(InsnNodeUtil.findPreviousLabel(node));
        String insn = InsnNodeUtil.insnToText(jumpInsn);
        // Instruction index of the jump target, as opposed to currentIndex, which is the jump's
        // own position.
        int index = wrapper.getMethodNode().instructions.indexOf(jumpInsn.label);
        int currentIndex = wrapper.getMethodNode().instructions.indexOf(jumpInsn);
        
        return switch (node.getOpcode()) {
            case Opcodes.IFEQ, Opcodes.IFNE, Opcodes.IFLT, Opcodes.IFGE, Opcodes.IFGT, Opcodes.IFLE,
                    Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE, Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLT,
                    Opcodes.IF_ICMPGE, Opcodes.IF_ICMPLE, Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE,
                    Opcodes.IFNULL, Opcodes.IFNONNULL-> createIfInstruction(node, operand1, operand2, line, label, insn, index, currentIndex);
            case Opcodes.GOTO -> new GotoInstruction(line, label, currentIndex, insn, index);
            // Any other jump opcode, such as JSR, yields null, so callers must handle a null
            // result.
            default -> null;
        };
    }

    private String toLabelName(LabelNode labelNode) {
        return wrapper.getLabelName(labelNode);
    }

    public Instruction createLookupSwitchInstruction(TableSwitchInsnNode node, StackValue stackValue) {
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        List<LookupSwitchInstruction.SwitchCase> caseExpressions = extractTableSwitchCasesExpressions(node);
        LookupSwitchInstruction.SwitchCase defaultExpression = extractTableSwitchDefaultExpression(node);
        return createLookupSwitchInstruction(
                stackValue, caseExpressions, line, InsnNodeUtil.findPreviousLabel(node), InsnNodeUtil.indexOfInsn(wrapper, node), InsnNodeUtil.insnToText(node), defaultExpression
        );
    }
    
    public Instruction createLookupSwitchInstruction(LookupSwitchInsnNode node, StackValue stackValue) {
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        List<LookupSwitchInstruction.SwitchCase> caseExpressions = extractLookupSwitchCasesExpressions(node);
        LookupSwitchInstruction.SwitchCase defaultExpression = extractLookupSwitchCaseDefaultExpression(node);
        return createLookupSwitchInstruction(
                stackValue, caseExpressions, line, InsnNodeUtil.findPreviousLabel(node), InsnNodeUtil.indexOfInsn(wrapper, node), InsnNodeUtil.insnToText(node), defaultExpression
        );
    }

    private LookupSwitchInstruction.SwitchCase extractTableSwitchDefaultExpression(TableSwitchInsnNode node) {
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        // Counts the labels that are not the default target; this count is the default's branch
        // index, placed after all explicit cases.
        long defaultIndex = node.labels.stream().filter(e -> !e.equals(node.dflt)).count();
        SourceCodeBranchExpressionWithRange defaultBranch = null;
        if (sourceCode != null)
            defaultBranch = sourceCode.getBranchExpression(line, (int) defaultIndex );
        int index = InsnNodeUtil.indexOfInsn(wrapper, node.dflt);
        return new LookupSwitchInstruction.SwitchCase(null, index, defaultBranch);
    }

    private List<LookupSwitchInstruction.SwitchCase> extractTableSwitchCasesExpressions(TableSwitchInsnNode node) {
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        List<LookupSwitchInstruction.SwitchCase> cases = new ArrayList<>();
        long defaultIndex = node.labels.stream().filter(e -> !e.equals(node.dflt)).count();
        int switchBranchIndex = 0;
        // Table switch labels cover each value from min upward, and values without their own case
        // point at dflt. Only non-default labels advance switchBranchIndex, while labels equal to
        // dflt reuse defaultIndex. With min 1, labels [A, D, B] and dflt D, defaultIndex is 2, and
        // the cases become key 1 to branch 0, key 2 to branch 2 and key 3 to branch 1.
        for (int index = 0; index < node.labels.size(); index++) {
            LabelNode labelNode = node.labels.get(index);
            SourceCodeBranchExpressionWithRange branch = null;

            if (sourceCode != null)
                branch = (labelNode.equals(node.dflt)) ?
                    sourceCode.getBranchExpression(line, (int) defaultIndex) : sourceCode.getBranchExpression(line, switchBranchIndex++);

            // The key is min plus the label's position, paired with the instruction index of that
            // label's target.
            cases.add(new LookupSwitchInstruction.SwitchCase(node.min + index, InsnNodeUtil.indexOfInsn(wrapper, labelNode), branch));
        }
        return cases;
    }
    
    private LookupSwitchInstruction.SwitchCase extractLookupSwitchCaseDefaultExpression(LookupSwitchInsnNode node) {
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        SourceCodeBranchExpressionWithRange defaultBranch = null;
        if (sourceCode != null)
            defaultBranch = sourceCode.getBranchExpression(line, node.keys.size() );
        int index = InsnNodeUtil.indexOfInsn(wrapper, node.dflt);
        return new LookupSwitchInstruction.SwitchCase(null, index, defaultBranch);
    }
    
    private List<LookupSwitchInstruction.SwitchCase> extractLookupSwitchCasesExpressions(LookupSwitchInsnNode node) {
        int line = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        List<LookupSwitchInstruction.SwitchCase> cases = new ArrayList<>();
        // keys and labels are parallel lists; case i uses source branch index i, and its target is
        // the instruction index of labels[i].
        for (int index = 0; index < node.keys.size(); index++) {
            SourceCodeBranchExpressionWithRange branch = null;
            
            if (sourceCode != null)
                branch = sourceCode.getBranchExpression(line, index);
            cases.add(new LookupSwitchInstruction.SwitchCase(node.keys.get(index), InsnNodeUtil.indexOfInsn(wrapper, node.labels.get(index)), branch));
        }
        return cases;
    }

    private Instruction createLookupSwitchInstruction(StackValue operand1, List<LookupSwitchInstruction.SwitchCase> caseExpressions,
                                           int line, LabelNode labelNode, int currentIndex, String insn, LookupSwitchInstruction.SwitchCase defaultBranch) {
        // The label name is that of the label preceding the switch instruction itself, not of any
        // case target.
        String label = toLabelName(labelNode);
        return new LookupSwitchInstruction(line, label, currentIndex, insn, operand1, defaultBranch, caseExpressions);
    }
    
    private IfInstruction createIfInstruction(AbstractInsnNode node, StackValue operand1, StackValue operand2,
                                            int line, String label, String insn, int index, int currentIndex) {
        SourceCodeBranchExpressionWithRange branch = null;

        if (sourceCode != null) {
            String sourceCodeLine = sourceCode.getSourceLine(line);
            // Conditional jumps whose line is missing, or starts with switch, return switch or @,
            // are built with a null branch and do not touch the per-line count.
            if ((sourceCodeLine == null) || sourceCodeLine.startsWith("switch") || sourceCodeLine.startsWith("return switch") ||
                    sourceCodeLine.startsWith("@"))
                return new IfInstruction(node.getOpcode(), line, label, currentIndex, insn, operand1, operand2, index, null);
            // The constructor has normally registered this jump already, so this returns its
            // precomputed position; computeIfAbsent only adds a line the constructor did not see.
            int branchIndex = this.numberOfIfsByLine.computeIfAbsent(
                    line, (i) -> new IfsByLine(i, currentIndex)
            ).getIndexNewIfInstruction(currentIndex);
            branch = sourceCode.getBranchExpression(line, branchIndex);
        }
        return new IfInstruction(node.getOpcode(), line, label, currentIndex, insn, operand1, operand2, index, branch);
    }
}
