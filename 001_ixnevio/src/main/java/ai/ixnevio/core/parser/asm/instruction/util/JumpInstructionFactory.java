/*
 * Builds the analyzer's Instruction objects for conditional jumps, GOTO, TABLESWITCH and
 * LOOKUPSWITCH nodes of one ASM method, and attaches to each the source branch expression it
 * matches when parsed source is available. The constructor first scans the method once and numbers
 * the conditional jumps within each source line. createJumpInstruction later reuses those numbers,
 * so the n-th conditional jump on a line is matched to that line's n-th branch expression. Switch
 * cases are matched by case position, and the default takes the ordinal right after the last real
 * case. With no source code, every branch expression is left null.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.GotoInstruction;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.util.InstNodeUtil;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;
import ai.ixnevio.core.parser.source.ParsedSourceCode;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.stream.Streams;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;

public class JumpInstructionFactory {
    private final MethodNodeWrapper wrapper;
    /**
     * May be null; every use is guarded, and without it no branch expression or continue flag is
     * resolved.
     */
    private final ParsedSourceCode sourceCode;
    /**
     * Maps a source line number to the ordinals of the conditional jumps on it; filled by the
     * constructor and read by createIfInstruction.
     */
    private final Map<Integer, IfsByLine> numberOfIfsByLine;

    /**
     * Numbers the conditional jumps of one source line in the order they are first registered,
     * keyed by their index in the method's instruction list.
     */
    static class IfsByLine {
        @Getter
        private final Integer line;
        @Getter
        private final Map<Integer, Integer> mapInstructionIndexToIfIndex = new HashMap<>();

        public IfsByLine(Integer line, int index) {
            this.line = line;
            // The jump that creates the entry is ordinal 0, so the constructor's following call
            // finds it instead of adding it a second time.
            mapInstructionIndexToIfIndex.put(index, 0);
        }

        /**
         * Returns the stored ordinal for a known index, otherwise assigns the next one: HashMap
         * evaluates size() before inserting, so jumps at indexes 5, 9 and 14 on one line get 0, 1
         * and 2. Asking again for index 9 returns 1, so repeated calls are stable.
         */
        public int getIndexNewIfInstruction(int index) {
            return mapInstructionIndexToIfIndex.computeIfAbsent(index, k -> mapInstructionIndexToIfIndex.size());
        }
    }

    public static JumpInstructionFactory create(MethodNodeWrapper wrapper, ParsedSourceCode sourceCode) {
        return new JumpInstructionFactory(wrapper, sourceCode);
    }

    private JumpInstructionFactory(MethodNodeWrapper wrapper, ParsedSourceCode sourceCode) {
        this.wrapper = wrapper;
        this.sourceCode = sourceCode;
        numberOfIfsByLine = new HashMap<>();
        InsnList instructions = this.wrapper.getMethod().instructions;

        // Assign each conditional jump its position among the conditional jumps on the same line
        Streams.of(instructions)
                .filter(JumpInsnNode.class::isInstance)
                .forEach(jumpInsNode -> {
                    // GOTO and JSR are unconditional, so they take no ordinal and do not shift the
                    // numbering of the conditional jumps that follow on the line.
                    if (List.of(Opcodes.GOTO, Opcodes.JSR).contains(jumpInsNode.getOpcode()))
                        return;
                    int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(jumpInsNode));
                    int index = instructions.indexOf(jumpInsNode);
                    IfsByLine ifsByLine = numberOfIfsByLine.computeIfAbsent(lineNumber, line -> new IfsByLine(line, index));
                    ifsByLine.getIndexNewIfInstruction(index);
                });
    }

    /**
     * Single-operand form for comparisons against zero or null, such as IFEQ or IFNULL; the second
     * operand is passed as null.
     */
    public Instruction createJumpInstruction(AbstractInsnNode instructionNode, StackValue value1) {
        return createJumpInstruction(instructionNode, value1, null);
    }

    /**
     * Resolves the line, the label name, the textual form, the node's own index and its target's
     * index, then dispatches on the opcode. Any opcode other than the sixteen conditional jumps
     * and GOTO, such as JSR, yields null, which callers must handle.
     */
    public Instruction createJumpInstruction(AbstractInsnNode instructionNode, StackValue value1, StackValue value2) {
        JumpInsnNode jumpInstruction = ((JumpInsnNode) instructionNode);
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(instructionNode));
        String label = toLabelName(InstNodeUtil.extractLabel(instructionNode));
        String instruction = InstNodeUtil.description(jumpInstruction);
        // The target is the position of the jump's LabelNode in the same instruction list, not a
        // bytecode offset.
        int indexToGo = wrapper.getMethod().instructions.indexOf(jumpInstruction.label);
        int index = wrapper.getMethod().instructions.indexOf(jumpInstruction);
        Instruction result;
        switch (instructionNode.getOpcode()) {
            case Opcodes.IFEQ:
            case Opcodes.IFNE:
            case Opcodes.IFLT:
            case Opcodes.IFGE:
            case Opcodes.IFGT:
            case Opcodes.IFLE:
            case Opcodes.IF_ICMPEQ:
            case Opcodes.IF_ICMPNE:
            case Opcodes.IF_ICMPLT:
            case Opcodes.IF_ICMPGE:
            case Opcodes.IF_ICMPGT:
            case Opcodes.IF_ICMPLE:
            case Opcodes.IF_ACMPEQ:
            case Opcodes.IF_ACMPNE:
            case Opcodes.IFNULL:
            case Opcodes.IFNONNULL:
                result = createIfInstruction(instructionNode, value1, value2, lineNumber, label, instruction, indexToGo, index);
                break;
            case Opcodes.GOTO:
                result = createGoToInstruction(lineNumber, label, index, instruction, indexToGo);
                break;
            default:
                result = null;
                break;
        }

        return result;
    }

    private GotoInstruction createGoToInstruction(int lineNumber, String label, int index, String instruction, int indexToGo) {
        // The flag is set only when the source text of the line begins with "continue"; with no
        // source or no text for that line it stays false.
        boolean fromContinue = false;
        if (sourceCode != null) {
            String lineOfCode = sourceCode.getLine(lineNumber);
            if (lineOfCode != null) {
                fromContinue = lineOfCode.startsWith("continue");
            }
        }
        return new GotoInstruction(lineNumber,
                label,
                index,
                instruction,
                indexToGo,
                fromContinue);
    }

    private String toLabelName(LabelNode node) {
        return wrapper.getLabelName(node);
    }

    /**
     * TABLESWITCH overload; it yields the same LookupSwitchInstruction type as the LOOKUPSWITCH
     * overload, with one case per value in the contiguous range starting at min.
     */
    public Instruction createLookupSwitchInstruction(TableSwitchInsnNode tableSwitchInsnNode, StackValue value) {
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(tableSwitchInsnNode));

        List<LookupSwitchInstruction.CaseExpression> casesExpressions = extractTableSwitchCasesExpressions(tableSwitchInsnNode);

        LookupSwitchInstruction.CaseExpression defaultExpression = extractTableSwitchDefaultExpression(tableSwitchInsnNode);

        return createLookupSwitchInstruction(value,
                casesExpressions,
                lineNumber,
                InstNodeUtil.extractLabel(tableSwitchInsnNode),
                InstNodeUtil.extractIndex(wrapper, tableSwitchInsnNode),
                InstNodeUtil.description(tableSwitchInsnNode),
                defaultExpression);
    }

    public Instruction createLookupSwitchInstruction(LookupSwitchInsnNode lookupSwitchInsnNode, StackValue value) {
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(lookupSwitchInsnNode));

        List<LookupSwitchInstruction.CaseExpression> casesExpressions = extractLookupSwitchCasesExpressions(lookupSwitchInsnNode);

        LookupSwitchInstruction.CaseExpression expressionDefault = extractLookupSwitchCaseDefaultExpression(lookupSwitchInsnNode);

        return createLookupSwitchInstruction(value,
                casesExpressions,
                lineNumber,
                InstNodeUtil.extractLabel(lookupSwitchInsnNode),
                InstNodeUtil.extractIndex(wrapper, lookupSwitchInsnNode),
                InstNodeUtil.description(lookupSwitchInsnNode),
                expressionDefault);
    }

    private LookupSwitchInstruction.CaseExpression extractTableSwitchDefaultExpression(TableSwitchInsnNode tableSwitchInsnNode) {
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(tableSwitchInsnNode));

        // Labels equal to the default label are gaps in the range, not source cases, so only the
        // other labels are counted and the default takes the ordinal right after them. Example:
        // labels [A, D, B] with default D give a count of 2, so the default is branch 2.
        long lenLabelsWithoutDefault = tableSwitchInsnNode.labels.stream().filter(labelNode -> !labelNode.equals(tableSwitchInsnNode.dflt)).count();
        SourceCodeBranchExpressionWithRange expressionDefault = null;
        if (sourceCode != null) {
            expressionDefault = sourceCode.getBranchExpressionByLine(lineNumber, (int) lenLabelsWithoutDefault);
        }
        int defaultIndex = InstNodeUtil.extractIndex(wrapper, tableSwitchInsnNode.dflt);

        // A null case value marks the default branch.
        return new LookupSwitchInstruction.CaseExpression(null,
                defaultIndex,
                expressionDefault);
    }

    private List<LookupSwitchInstruction.CaseExpression> extractTableSwitchCasesExpressions(TableSwitchInsnNode tableSwitchInsnNode) {
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(tableSwitchInsnNode));

        List<LookupSwitchInstruction.CaseExpression> casesExpressions = new ArrayList<>();
        int iExpression = 0;
        long lenLabelsWithoutDefault = tableSwitchInsnNode.labels.stream().filter(labelNode -> !labelNode.equals(tableSwitchInsnNode.dflt)).count();
        for (int i = 0; i < tableSwitchInsnNode.labels.size(); i++) {
            LabelNode labelNode = tableSwitchInsnNode.labels.get(i);

            SourceCodeBranchExpressionWithRange expression = null;
            if (sourceCode != null) {
                // Gap entries share the default's branch expression, while real cases take
                // consecutive ordinals. With min 1, labels [A, D, B] and default D, value 1 gets
                // branch 0, value 2 gets branch 2 and value 3 gets branch 1.
                if (labelNode.equals(tableSwitchInsnNode.dflt)) {
                    expression = sourceCode.getBranchExpressionByLine(lineNumber, (int) lenLabelsWithoutDefault);
                } else {
                    expression = sourceCode.getBranchExpressionByLine(lineNumber, iExpression++);
                }
            }
            // The case value is derived from the position as min + i, because TABLESWITCH stores
            // only targets, not keys.
            casesExpressions.add(new LookupSwitchInstruction.CaseExpression(tableSwitchInsnNode.min + i,
                    InstNodeUtil.extractIndex(wrapper, labelNode),
                    expression));
        }

        return casesExpressions;
    }

    private LookupSwitchInstruction.CaseExpression extractLookupSwitchCaseDefaultExpression(LookupSwitchInsnNode lookupSwitchInsnNode) {
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(lookupSwitchInsnNode));

        SourceCodeBranchExpressionWithRange expressionDefault = null;
        if (sourceCode != null) {
            // LOOKUPSWITCH has no gap entries, so the default is simply the ordinal after all
            // keys: with keys [10, 20], the cases take branches 0 and 1 and the default takes 2.
            expressionDefault = sourceCode.getBranchExpressionByLine(lineNumber, lookupSwitchInsnNode.keys.size());
        }

        int defaultIndex = InstNodeUtil.extractIndex(wrapper, lookupSwitchInsnNode.dflt);
        return new LookupSwitchInstruction.CaseExpression(null,
                defaultIndex,
                expressionDefault);
    }

    private List<LookupSwitchInstruction.CaseExpression> extractLookupSwitchCasesExpressions(LookupSwitchInsnNode lookupSwitchInsnNode) {
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(lookupSwitchInsnNode));

        List<LookupSwitchInstruction.CaseExpression> casesExpressions = new ArrayList<>();
        for (int i = 0; i < lookupSwitchInsnNode.keys.size(); i++) {
            SourceCodeBranchExpressionWithRange expression = null;
            if (sourceCode != null) {
                // The i-th key is matched to the i-th branch expression of the line; keys and
                // labels are parallel lists in ASM, so keys[i] pairs with labels[i].
                expression = sourceCode.getBranchExpressionByLine(lineNumber, i);
            }
            casesExpressions.add(new LookupSwitchInstruction.CaseExpression(lookupSwitchInsnNode.keys.get(i),
                    InstNodeUtil.extractIndex(wrapper, lookupSwitchInsnNode.labels.get(i)),
                    expression));
        }

        return casesExpressions;
    }

    private Instruction createLookupSwitchInstruction(StackValue value,
                                                      List<LookupSwitchInstruction.CaseExpression> casesExpression,
                                                      int lineNumber,
                                                      LabelNode labelNode,
                                                      int instructionIndex,
                                                      String description,
                                                      LookupSwitchInstruction.CaseExpression defaultExpression) {
        // Shared by both switch overloads; only the label name is resolved here and everything
        // else is passed through unchanged.
        String label = toLabelName(labelNode);
        return new LookupSwitchInstruction(
                lineNumber,
                label,
                instructionIndex,
                description,
                value,
                defaultExpression,
                casesExpression);
    }

    private IfInstruction createIfInstruction(AbstractInsnNode instructionNode, StackValue value1, StackValue value2, int lineNumber, String label, String instruction, int indexToGo, int index) {
        SourceCodeBranchExpressionWithRange sourceCodeBranchExpressionWithRange = null;
        if (sourceCode != null) {
            String lineOfCode = sourceCode.getLine(lineNumber);
            // When the line text starts with "switch", "return switch" or "@", no branch
            // expression is looked up and the IfInstruction carries null.
            if (lineOfCode != null && !lineOfCode.startsWith("switch") && !lineOfCode.startsWith("return switch") && !lineOfCode.startsWith("@")) {
                // For a node from the scanned instruction list, this finds the entry the
                // constructor already made; the factory only covers a line missed by that scan.
                IfsByLine ifsByLine = numberOfIfsByLine.computeIfAbsent(lineNumber, line -> new IfsByLine(line, index));
                int indexNewIfInstruction = ifsByLine.getIndexNewIfInstruction(index);
                // The ordinal comes from the constructor's pass over the whole method, not from
                // call order, so handling jumps out of order or more than once still maps each one
                // to the same expression.
                sourceCodeBranchExpressionWithRange = sourceCode.getBranchExpressionByLine(lineNumber, indexNewIfInstruction);
            }
        }

        return new IfInstruction(instructionNode.getOpcode(),
                lineNumber,
                label,
                index,
                instruction,
                value1,
                value2,
                indexToGo,
                sourceCodeBranchExpressionWithRange);
    }
}
