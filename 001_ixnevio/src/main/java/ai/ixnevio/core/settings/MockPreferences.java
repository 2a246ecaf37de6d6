/*
 * Two sets of package names: those to mock and those not to mock. Equality compares both sets.
 */
package ai.ixnevio.core.settings;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class MockPreferences {
    private final Set<String> packagesToNotMock;
    private final Set<String> packagesToMock;

    /**
     * Stores the given sets without copying, so later changes by the caller are seen here.
     */
    public MockPreferences(Set<String> packagesToNotMock, Set<String> packagesToMock) {
        this.packagesToNotMock = packagesToNotMock;
        this.packagesToMock = packagesToMock;
    }

    /**
     * Starts with two empty, mutable sets.
     */
    public MockPreferences() {
        this(new HashSet<>(), new HashSet<>());
    }
}
