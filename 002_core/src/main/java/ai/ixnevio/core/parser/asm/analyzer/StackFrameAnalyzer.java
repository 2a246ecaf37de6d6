/*
 * Runs ASM's data-flow analysis with the given interpreter, and both frame factory overrides
 * return ControlFlowFrame, so every frame the analyzer allocates through them is of that type. It
 * also makes each exception-handler edge count only once for the lifetime of this analyzer
 * instance.
 */
package ai.ixnevio.core.parser.asm.analyzer;

import java.util.HashSet;
import java.util.Set;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.ControlFlowFrame;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

public class StackFrameAnalyzer extends Analyzer<BasicValue> {

    /**
     * Keys look like "12-40" (instruction index, then handler index); nothing here clears the set,
     * so edges seen in one analyze call stay recorded for later calls.
     */
    private final Set<String> visitedEdges = new HashSet<>();

    public StackFrameAnalyzer(BytecodeInterpreter interpreter) {
        super(interpreter);
    }

    @Override
    protected Frame<BasicValue> newFrame(int nLocals, int nStack) {
        return new ControlFlowFrame(nLocals, nStack);
    }

    @Override
    protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> src) {
        return new ControlFlowFrame(src);
    }

    // Each exception edge is followed only the first time it is seen
    @Override
    protected boolean newControlFlowExceptionEdge(final int insnIndex, final int successorIndex) {
        // Returning false makes ASM's Analyzer ignore the edge, so the handler's frame is not
        // merged again from this instruction.
        String edge = "%d-%d".formatted(insnIndex, successorIndex);
        if (!visitedEdges.contains(edge)) {
            visitedEdges.add(edge);
            return true;
        }
        return false;
    }
}
