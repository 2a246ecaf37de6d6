/*
 * Symbolic-execution frame over ASM BasicValues that hands GOTO and void RETURN straight to the
 * interpreter, so its callbacks also fire for these two opcodes; all other opcodes go through
 * Frame's standard stack handling.
 */
package ai.ixnevio.core.parser.asm.analyzer.stack.frame;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;

public class ParserFrame extends Frame<BasicValue> {

    public ParserFrame(int nLocals, int nStack) {
        super(nLocals, nStack);
    }

    public ParserFrame(Frame<? extends BasicValue> src) {
        super(src);
    }

    // GOTO and RETURN are passed to the interpreter directly, without operands
    @Override
    public void execute(final AbstractInsnNode insn, final Interpreter<BasicValue> interpreter) throws AnalyzerException {
        // The interpreter must accept null operands for these calls, and the frame's locals and
        // stack stay unchanged.
        if (insn.getOpcode() == Opcodes.GOTO) {
            interpreter.unaryOperation(insn, null);
        } else if (insn.getOpcode() == Opcodes.RETURN) {
            interpreter.returnOperation(insn, null, null);
        } else {
            super.execute(insn, interpreter);
        }
    }
}
