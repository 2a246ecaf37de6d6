package ai.ixnevio.core.fulltestgeneration.response;

/**
 * One generated test file in two versions: the enhanced one (reparsed, imports added, class
 * renamed) and the raw LLM text. The contents are null when the save directory could not be
 * created (see TestFileGenerator.getTestContent).
 */
public record TestFileDetails(String testFileName,
                              String testFileContent,
                              String rawTestFileName,
                              String rawTestFileContent) {
}
