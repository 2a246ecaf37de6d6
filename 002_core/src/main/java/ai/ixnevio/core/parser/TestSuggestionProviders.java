/*
 * Chooses a suggestion provider by test type: unit tests get the no-op provider, all others the
 * integration provider.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.enums.TestType;

public class TestSuggestionProviders {

    private TestSuggestionProviders() {
    }

    public static TestSuggestionProvider createSuggestionProvider(ClassLoader classLoader, TestType testType) {
        // Any other value, null included, falls through to the integration provider.
        if (testType == TestType.UNIT_TEST) {
            return new NoOpTestSuggestionProvider();
        }
        return new IntegrationTestSuggestionProvider(classLoader);
    }
}
