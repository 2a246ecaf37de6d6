package ai.ixnevio.core.parser;

import ai.ixnevio.core.enums.TestType;

/**
 * Get the implementation of TestSuggestionProvider based on a test type
 */
public class TestHandlerFactory {
    private TestHandlerFactory() {
    }

    /**
     * Only UNIT_TEST gets the unit provider; every other type, null included, falls through to the
     * integration provider.
     */
    public static TestSuggestionProvider getTestHandler(TestType testType) {
        if (testType == TestType.UNIT_TEST) {
            return new UnitTestSuggestionProvider();
        }
        return new IntegrationTestSuggestionProvider();
    }
}
