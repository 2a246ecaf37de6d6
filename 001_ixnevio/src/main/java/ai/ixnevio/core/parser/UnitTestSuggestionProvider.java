/*
 * Unit-test variant of the suggestion provider: it makes no path-level changes, and for a value
 * typed THIS it clears both content and suggested content, then calls valueUpdated.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.Path;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class UnitTestSuggestionProvider implements TestSuggestionProvider {

    @Override
    public void improveSuggestionsSpecificForPath(Path newPath) {
        //nothing to do for Unit Test
    }

    @Override
    public void improveSuggestion(Value value) {
        if (value.getIxnevioType() == IxnevioType.THIS) {
            value.setContent(null);
            value.setSuggestedContent(null);
            value.valueUpdated();
        }
    }
}
