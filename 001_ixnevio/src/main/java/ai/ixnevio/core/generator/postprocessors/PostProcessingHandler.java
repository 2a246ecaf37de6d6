package ai.ixnevio.core.generator.postprocessors;

/**
 * Marker interface for post-processing operations on generated test cases, such as disabling failed tests
 * or removing ToDo comments from successful tests.
 *
 * @see DisableFailedTestCasesHandler
 * @see ToDoCommentRemovingHandler
 */
public interface PostProcessingHandler {
}
