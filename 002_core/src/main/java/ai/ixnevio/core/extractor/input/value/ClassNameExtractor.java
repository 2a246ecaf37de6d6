/*
 * Contract for deriving a class name and a type name from one type string.
 */
package ai.ixnevio.core.extractor.input.value;

public interface ClassNameExtractor {
    String extractClassName(String type);

    String extractTypeName(String type);
}
