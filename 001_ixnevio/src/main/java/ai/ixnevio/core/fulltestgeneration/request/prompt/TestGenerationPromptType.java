/*
 * Chooses the prompt's output strategy; only WITH_IXNEVIO_GENERATED_TEST includes the existing
 * test file.
 */
package ai.ixnevio.core.fulltestgeneration.request.prompt;

public enum TestGenerationPromptType {
    WITHOUT_IXNEVIO_GENERATED_TEST,
    WITH_IXNEVIO_GENERATED_TEST
}
