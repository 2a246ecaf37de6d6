/*
 * Immutable pair linking a path id to a constructor signature.
 */
package ai.ixnevio.core.parser;

public record PathConstructorInfo(String pathId, String constructorSignature) {
}
