/*
 * Collects the elements a stream lambda is applied to and runs the lambda over them, while
 * recording an isEmpty branch for the source collection. Elements come either from concrete
 * suggested CollectionContent or, for a symbolic collection, from one solver-backed element.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.parser.AbstractState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;

public class StreamCollectionHandler {

	public boolean handleCollectionValue(final ClassLoader classLoader, final AbstractState state,
			final MethodCallInstruction methodInstruction, final StackValue stackValue) {
		final var elements = new ArrayList<Value>();
		final var value = stackValue.getValue();
		final var resolver = new StreamElementResolver(classLoader);
		// A missing value, or suggested content that is not a collection, makes the handler report
		// that it did not handle the call.
		if (value == null)  
			return false;
		final var name = resolver.getInstructionName(methodInstruction);
		final var suggestedContent = value.getSuggestedContent();
		if (suggestedContent != null) {
			if (suggestedContent instanceof CollectionContent) 
				elements.addAll(((CollectionContent) suggestedContent).getValues());
			else return false;
		} else {
			final var solver = state.getSolverContext();
			final var arraySymbol = solver.getArraySymbol(value);
			if (arraySymbol != null && arraySymbol.getDepth() == 0) {
				// On the first visit to this instruction in the path, only the empty branch is
				// recorded and the lambda is not run. The stored key then makes a later visit take
				// the non-empty route, which adds one element.
				if (name != null && !state.getTestCasePathContext().containsInstructionKey(methodInstruction.getInstructionKey())) {
					// This is for avoiding adding a value to the collection after creating the empty branch expression
					state.getTestCasePathContext().addInstructionKey(methodInstruction.getInstructionKey());
					resolver.addEmptyBranchExpression(state, methodInstruction, elements, name);
					state.setEmptyBranchAdded(true);
					return true;
				}
				// The created element can be null for a map whose generic type has no key and
				// value parts.
				elements.add(resolver.createElement(state, value, solver, arraySymbol));
			} 
		}
		// If the array symbol is missing or its depth is not 0, elements stays empty here, so the
		// branch is recorded as empty.
		resolver.addEmptyBranchExpression(state, methodInstruction, elements, name);
		resolver.resolveStreamPairs(state, methodInstruction, elements);
		return true;
	}

}
