/*
 * Pairs a test file's bare name with its source text.
 */
package ai.ixnevio.core.fulltestgeneration.request;

public record TestFileData(String fileName, String fileContent) {
}
