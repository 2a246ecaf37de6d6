/*
 * Hooks that refine suggested values: per path before and after the default improvements, and per
 * unknown value.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.Path;

public interface TestSuggestionProvider {

    void improveSuggestionsSpecificForPath(Path path);

    void improveSuggestion(Value unknownValue);

    void improveSuggestionsSpecificForPathAfterDefaultImprovements(Path path);
}
