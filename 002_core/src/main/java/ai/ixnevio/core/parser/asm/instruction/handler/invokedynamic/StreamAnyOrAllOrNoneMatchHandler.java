/*
 * Reduces a stream's per-element lambda results to one boolean for anyMatch, allMatch or
 * noneMatch. handleMatch stores the match type in a field and then hands control to the inherited
 * handle2. The overrides below branch on that field, so it must be set before they run. Only
 * anyMatch evaluates elements one by one with an early exit; the other types use the inherited
 * element processing. applyPairs then writes the boolean into the target variable.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.AbstractState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class StreamAnyOrAllOrNoneMatchHandler extends BaseStreamHandler {

	public enum MATCH_TYPE {
		ANY_MATCH, ALL_MATCH, NONE_MATCH
	}

	private MATCH_TYPE matchType;

	public boolean handleMatch(final ClassLoader classLoader, final AbstractState state,
			final MethodCallInstruction methodInstruction, final StackValue stackValue, final Value variable,
			final MATCH_TYPE matchType) {
		// Must be assigned before handle2, because applyPairs and processElements read it.
		this.matchType = matchType;
		return handle2(classLoader, state, methodInstruction, stackValue, variable);
	}

	@Override
	protected boolean applyPairs(final AbstractState state,
			final Value variable, final List<Pair<Value, Value>> pairs) {
		// Only a result whose content is exactly Boolean.TRUE counts, so a null or symbolic result
		// counts as no match. Example: results true, false and null give one true value out of
		// three pairs, so anyMatch is true, allMatch is false and noneMatch is false.
		final List<Value> trueValues = pairs.stream()
				.filter(pair -> Boolean.TRUE.equals(pair.getRight().getContentValue())).map(Pair::getLeft).toList();
		if (matchType == MATCH_TYPE.ANY_MATCH) {
		 variable.setContent(RegularContent.create(!trueValues.isEmpty()));
		}  else if (matchType == MATCH_TYPE.ALL_MATCH) {
			// With no pairs, 0 == 0 holds, so allMatch on an empty stream yields true.
			variable.setContent(RegularContent.create(trueValues.size() == pairs.size()));
		} else {
			// NONE_MATCH: true only if no element matched
			variable.setContent(RegularContent.create(trueValues.isEmpty()));
		}
		return true;
	}
	
	@Override
	protected boolean processElements(final ClassLoader classLoader, final AbstractState state,
			final MethodCallInstruction methodInstruction, final List<Parameter2> lambdaParameters,
			final List<Value> elements, final Value variable) {
		// Only anyMatch short-circuits; allMatch and noneMatch need every element evaluated.
		if (matchType == MATCH_TYPE.ANY_MATCH) {
			return collectMatchingValues(classLoader, state, methodInstruction, elements, variable);
		} else 
			return super.processElements(classLoader, state, methodInstruction, lambdaParameters, elements, variable);
	}
	
	// Evaluates the elements one by one and stops at the first one that matches
	private boolean collectMatchingValues(final ClassLoader classLoader, final AbstractState state,
			final MethodCallInstruction methodInstruction, final List<Value> elements, final Value variable) {
		
		final var resolver = new StreamElementResolver(classLoader);
		final List<Pair<Value, Value>> allPairs = new ArrayList<>();
		// Each element is resolved in its own call so the loop can stop at the first TRUE result.
		// Elements after the match are never run through the lambda and are missing from allPairs.
		for (final var element : elements) {
			final var pairs = resolver.resolveStreamPairs(state, methodInstruction, List.of(element));
			// An element that yields no pairs, for example when the call has no invokedynamic
			// parameter, is left out of the counts entirely.
			if (pairs.isEmpty()) continue;
			allPairs.addAll(pairs);
			// A one-element list was passed, so the first pair is the only result for this
			// element.
			final var pairResult = (Value) pairs.get(0).getValue();
			if (pairResult != null && Boolean.TRUE.equals(pairResult.getContentValue())) 
				break;
		}
		return applyPairs(state, variable, allPairs);
	}
	

}
