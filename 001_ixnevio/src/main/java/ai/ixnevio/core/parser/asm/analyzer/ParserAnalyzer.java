/*
 * Runs ASM's data-flow analysis with a ParserInterpreter, creating every frame as a ParserFrame.
 * Exception edges are limited: each instruction-to-handler pair is accepted the first time it is
 * reported, and later reports return false, which makes ASM skip that edge.
 */
package ai.ixnevio.core.parser.asm.analyzer;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.ParserFrame;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

public class ParserAnalyzer extends Analyzer<BasicValue> {

    /**
     * Keys are index pairs such as "12-40"; the set is never cleared, so it covers every method
     * analyzed by this instance.
     */
    private final Set<String> controlFlowExceptionEdgeSet = new HashSet<>();

    public ParserAnalyzer(ParserInterpreter parserInterpreter) {
        super(parserInterpreter);
    }

    @Override
    protected Frame<BasicValue> newFrame(int numLocals, int numStack) {
        return new ParserFrame(numLocals, numStack);
    }

    @Override
    protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> frame) {
        return new ParserFrame(frame);
    }

    @Override
    protected boolean newControlFlowExceptionEdge(int instructionIndex, int successorIndex) {
        //each exception edge is followed only the first time it is seen
        final String edgeKey = "%d-%d".formatted(instructionIndex, successorIndex);
        if (!controlFlowExceptionEdgeSet.contains(edgeKey)) {
            controlFlowExceptionEdgeSet.add(edgeKey);
            return true;
        }
        return false;
    }
}
