package ai.ixnevio.core.parser.asm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

/**
 * Utility class for working with ASM instruction nodes.
 *
 * <p>This class provides helper methods for extracting information from ASM
 * instruction nodes, such as line numbers and textual representations.</p>
 *
 */
public final class InsnNodeUtil {

  private InsnNodeUtil() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Extracts the line number from an {@link LineNumberNode}.
   *
   * <p>This method safely extracts the line number from a LineNumberNode,
   * returning -1 if the node is null (indicating no line number information
   * is available).</p>
   *
   * @param lineNumberNode The line number node (may be null)
   * @return The line number, or -1 if the node is null
   */
  public static int getLineNumber(final LineNumberNode lineNumberNode) {
    // -1 stands for "no line information", so callers must not treat it as a real line.
    if (lineNumberNode != null) {
      return lineNumberNode.line;
    } else {
      return -1;
    }
  }

  /**
   * Converts an ASM instruction to its textual representation.
   *
   * <p>This method generates a human-readable representation of an ASM instruction
   * by using ASM's Textifier and TraceMethodVisitor to produce a string similar
   * to what you would see in a bytecode disassembler.</p>
   *
   * <p><strong>Example output:</strong> "ALOAD 1" or "INVOKEVIRTUAL java/lang/Object.toString"</p>
   *
   * @param insn The ASM instruction to convert
   * @return The textual representation of the instruction
   */
  public static String insnToText(AbstractInsnNode insn) {
    // A fresh Textifier per call keeps text from earlier instructions out of the result.
    Printer printer = new Textifier();
    TraceMethodVisitor visitor = new TraceMethodVisitor(printer);
    insn.accept(visitor);
    StringWriter writer = new StringWriter();
    printer.print(new PrintWriter(writer));
    printer.getText().clear();
    String str = writer.toString();
    // Output is trimmed and its newlines removed, so "   ALOAD 1\n" gives "ALOAD 1"; multi-line
    // listings are joined with no separator.
    return str.trim().replace("\n", "");
  }

  /**
   * Finds the previous label before the given instruction.
   *
   * <p>This method traverses backwards from the given instruction to find
   * the nearest preceding label instruction.</p>
   *
   * @param insn The instruction to search from
   * @return The previous label instruction, or null if no label is found
   */
  public static LabelNode findPreviousLabel(AbstractInsnNode insn) {
    // The search starts before insn, so a label passed in is never returned itself; null means
    // nothing earlier in the list is a label.
    AbstractInsnNode prev = insn.getPrevious();

    while (prev != null) {
      if (prev instanceof LabelNode labelNode) {
        return labelNode;
      }
      prev = prev.getPrevious();
    }
    return null;
  }

  /**
   * Calculates the index of an instruction in its method's instruction list.
   *
   * @param labelTracker The label tracker containing the method
   * @param insn The instruction to find the index for
   * @return The zero-based index of the instruction in the method
   */
  public static int indexOfInsn(LabelTracker labelTracker, AbstractInsnNode insn) {
    // The index counts every node in the list, including labels and line-number nodes. insn must
    // belong to the tracker's method, or the result is not meaningful.
    return labelTracker.getMethodNode().instructions.indexOf(insn);
  }

  /**
   * Finds the previous line number instruction before the given instruction.
   *
   * <p>This method traverses backwards from the given instruction to find
   * the nearest preceding LineNumberNode.</p>
   *
   * @param insn The instruction to search from
   * @return The previous LineNumberNode, or null if no line number is found
   */
  public static LineNumberNode findPreviousLineNumber(AbstractInsnNode insn) {
    AbstractInsnNode prev = insn.getPrevious();

    while (prev != null) {
      if (prev instanceof LineNumberNode lineNumberNode) {
        return lineNumberNode;
      }
      prev = prev.getPrevious();
    }
    return null;
  }

  /**
   * Finds the line number associated with a label instruction.
   *
   * <p>This method looks for a LineNumberNode immediately after the given
   * label, and if not found, falls back to finding the previous line number.</p>
   *
   * @param label The label instruction to find the line number for
   * @return The LineNumberNode associated with the label, or null if none found
   */
  public static LineNumberNode findLineNumber(LabelNode label) {
    // Only the node directly after the label is checked. Otherwise the nearest earlier line number
    // is used, which belongs to preceding code, or null if there is none.
    if (label.getNext() instanceof LineNumberNode lineNumberNode) {
      return lineNumberNode;
    } else {
      // Sometimes there is no line number directly after the label.
      return findPreviousLineNumber(label);
    }
  }
}
