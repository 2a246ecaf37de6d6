/*
 * Immutable record holding a TypePair together with a variable name.
 */
package ai.ixnevio.core.llm;

public record DataTypeToVariableNamePair(TypePair typePair, String variableName) {
}
