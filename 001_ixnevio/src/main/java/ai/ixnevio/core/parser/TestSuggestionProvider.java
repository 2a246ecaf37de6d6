package ai.ixnevio.core.parser;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.Path;

// the suggestions do not have the same form when they're for unit test and integration test
public interface TestSuggestionProvider {
    /**
     * Improvement specific to unit tests or integration tests
     *
     * @param newPath this path's values could be improved if it's a unit or integration test
     */
    void improveSuggestionsSpecificForPath(Path newPath);

    /**
     * Improvements specific to unit tests or integration tests
     *
     * @param value update the value if it's for unit or integration tests
     */
    void improveSuggestion(Value value);
}
