/*
 * Names the two kinds of invocation-count check a verified dependency can carry.
 */
package ai.ixnevio.core.generator.statements.verify;

public enum VerifiedDependencyType {
    AT_LEAST, MULTIPLE_TIMES
}
