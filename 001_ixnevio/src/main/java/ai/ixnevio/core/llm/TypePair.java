package ai.ixnevio.core.llm;

/**
 * The value type of a variable and its generic type, as the value model holds them (for example
 * "java.util.List" and "java.util.List<java.lang.String>").
 */
public record TypePair(String valueType, String genericValueType) {
}
