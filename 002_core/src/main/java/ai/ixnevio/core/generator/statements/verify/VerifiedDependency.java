/*
 * Holds one dependency call's owner, name, method and descriptor, together with its check kind,
 * required flag, and expected and observed counts; callers raise the observed count through
 * increment.
 */
package ai.ixnevio.core.generator.statements.verify;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Represents a dependency whose invocation count needs to be verified.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class VerifiedDependency {
    private final String owner;
    private final String name;
    private final String method;
    private final String descriptor;
    private final VerifiedDependencyType type;
    /**
     * Left out of equals and hashCode, so incrementing never changes equality or a stored hash.
     */
    @EqualsAndHashCode.Exclude
    private int count;
    private final int expectedCount;
    private final boolean required;

    public void increment() {
        count++;
    }
}
