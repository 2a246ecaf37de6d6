/*
 * Helpers for ASM tree instructions. They print an instruction as a single line of text, find its
 * position in its method, and walk backwards to the nearest label or line-number node.
 */
package ai.ixnevio.core.parser.asm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.experimental.UtilityClass;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

@UtilityClass
public final class InstNodeUtil {

    public static int toLineNumber(LineNumberNode node) {
        if (node != null) {
            return node.line;
        }
        // -1 means there is no line information.
        return -1;
    }

    public static String description(AbstractInsnNode node) {
        Printer printer = new Textifier();
        TraceMethodVisitor methodPrinter = new TraceMethodVisitor(printer);
        node.accept(methodPrinter);
        StringWriter sw = new StringWriter();
        printer.print(new PrintWriter(sw));
        // Clears the printer's buffered text after printing.
        printer.getText().clear();
        // Removes newlines so the description fits on one line.
        return sw.toString().trim().replace("\n", "");
    }

    public static LabelNode extractLabel(AbstractInsnNode insn) {
        // The search starts at the previous node, so insn itself is never returned; the result is
        // null if no label precedes it.
        for (AbstractInsnNode previousInstruction = insn.getPrevious(); previousInstruction != null; previousInstruction = previousInstruction.getPrevious()) {
            if (previousInstruction instanceof LabelNode labelNode) {
                return labelNode;
            }
        }
        return null;
    }

    public static int extractIndex(MethodNodeWrapper methodNodeWrapper, AbstractInsnNode instruction) {
        // Gives the position of the instruction in the method's InsnList, or -1 if it is not
        // there.
        return methodNodeWrapper.getMethod().instructions.indexOf(instruction);
    }

    public static LineNumberNode extractLineNumber(AbstractInsnNode insn) {
        for (AbstractInsnNode previousInstruction = insn.getPrevious(); previousInstruction != null; previousInstruction = previousInstruction.getPrevious()) {
            if (previousInstruction instanceof LineNumberNode lineNumberNode) {
                return lineNumberNode;
            }
        }
        return null;
    }

    public static LineNumberNode extractLineNumberFromNode(LabelNode node) {
        AbstractInsnNode nextInstruction = node.getNext();
        // A LineNumberNode placed right after a label gives that label's line; otherwise the
        // nearest preceding line number is used.
        if (nextInstruction instanceof LineNumberNode lineNumberNode) {
            return lineNumberNode;
        }
        return extractLineNumber(node);
    }
}
