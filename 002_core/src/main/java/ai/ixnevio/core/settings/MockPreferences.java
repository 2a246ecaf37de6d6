/*
 * Holds the sets of packages to mock and not to mock.
 */
package ai.ixnevio.core.settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to store the list of packages to mock and not to mock
 */
public class MockPreferences {
    private final Set<String> packagesToNotMock;
    private final Set<String> packagesToMock;

    public MockPreferences(Set<String> packagesToNotMock, Set<String> packagesToMock) {
        // Stores the given sets without copying, and the getters return them as they are, so a
        // change made by any holder is visible to all.
        this.packagesToNotMock = packagesToNotMock;
        this.packagesToMock = packagesToMock;
    }

    public MockPreferences() {
        this(new HashSet<>(), new HashSet<>());
    }

    public Set<String> getPackagesToNotMock() {
        return packagesToNotMock;
    }

    public Set<String> getPackagesToMock() {
        return packagesToMock;
    }
}
