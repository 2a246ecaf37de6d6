/*
 * Holds one verified call's class, object, method, parameters and access flags, plus a mutable
 * call count that equals and hashCode ignore.
 */
package ai.ixnevio.core.generator.statements.verify;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(exclude = "times")
@AllArgsConstructor
public class VerifiedDependency {
    private final String classType;
    private final String object;
    private final String method;
    private final String parameters;
    private final VerifiedDependencyType type;
    private int times;
    private final boolean isPrivateAccess;
    private final boolean isStaticAccess;
    private final boolean any;

    /**
     * Incrementing never changes equality or the hash, so an instance can stay in a hashed
     * collection while its count grows.
     */
    public void increaseNumberOfTimes() {
        times = times + 1;
    }
}
