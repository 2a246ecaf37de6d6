/*
 * Mocking libraries, each with a display name, a marker and the mocking functions it offers.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.test.commons.platform.Library;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MockingLibrary implements Library {
    MOCKITO("Mockito", "org.mockito.Mockito", Arrays.asList(MockingFunction.MOCK_STATIC, MockingFunction.OPEN_MOCKS)),
    /**
     * The marker here is a resource path, not a class name, and no functions are listed.
     */
    MOCKITO_INLINE("Mockito Inline", "mockito-extensions/org.mockito.plugins.MockMaker", Collections.emptyList());

    private final String library;
    private final String marker;
    private final List<MockingFunction> functions;

    public static MockingLibrary getByLibrary(String library) {
        // Matching is exact and case-sensitive; an unknown or null name returns null.
        return Arrays.stream(values()).filter(en -> en.library.equals(library)).findFirst().orElse(null);
    }
}
