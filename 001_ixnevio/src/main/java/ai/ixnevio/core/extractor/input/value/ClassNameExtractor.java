/*
 * Contract for turning a type string into a class name.
 */
package ai.ixnevio.core.extractor.input.value;

public interface ClassNameExtractor {
    String extractClassName(String type);
}
