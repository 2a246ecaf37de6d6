/*
 * Suggestion provider whose three hooks do nothing, so paths and values keep their default
 * suggestions unchanged.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.Path;

public class NoOpTestSuggestionProvider implements TestSuggestionProvider {
    @Override
    public void improveSuggestionsSpecificForPath(Path path) {
    }

    @Override
    public void improveSuggestion(Value value) {
    }

    @Override
    public void improveSuggestionsSpecificForPathAfterDefaultImprovements(Path path) {

    }
}
