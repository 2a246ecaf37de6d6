package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.core.facade.vo.CompilationErrorContext;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;

import java.util.List;

/**
 * Mediator class that orchestrates various postprocessing operations on test cases.
 */
public class PostProcessingEngine {


    /**
     * Handles the compile error for the specified methods in the given compilation unit. Comment methods with compile
     * errors in order to prevent further test execution failure.
     *
     * @param compilationUnit  The compilation unit where the compile error methods to be commented are.
     * @param methodNames The List of the method names to comment.
     */
    public void doCommentCompilationError(CompilationUnit compilationUnit, List<String> methodNames) {
        // A new handler is made for each call. The shown handlers keep no fields, so nothing
        // carries over between calls.
        CommentCompilationErrorsHandler commentCompilationErrorsHandler = new CommentCompilationErrorsHandler();
        commentCompilationErrorsHandler.handle(compilationUnit, methodNames);
    }

    /**
     * Disables the failed test cases in the given compilation unit.
     *
     * @param sourceCodePath  The path passed on to the handler to load the saved file.
     * @param compilationUnit The compilation unit that contains the test cases.
     * @param failedTestNames The list of failed test cases to be disabled.
     */
    public void doDisableFailTestCases(String sourceCodePath, CompilationUnit compilationUnit,
                                           List<String> failedTestNames, UnitTestLibraryTemplate template, String canonicalClassName) {
        // Changes compilationUnit in place and may log encrypted source; saving the file is left
        // to the caller.
        DisableFailedTestCasesHandler disableFailedTestCasesHandler = new DisableFailedTestCasesHandler();
        disableFailedTestCasesHandler.handle(sourceCodePath, compilationUnit, failedTestNames, template, canonicalClassName);
    }


    /**
     * Remove ToDo comments on success test cases.
     *
     * @param compilationUnit        The compilation unit that contains the test cases.
     * @param todoAndSuccessTestCases The list of success test cases to have the todo comments removed.
     */

    public void doRemoveTodoCommentsOnSuccessTestCases(CompilationUnit compilationUnit,
                                                       List<String> todoAndSuccessTestCases) {
        // Only comments in methods named in the list are touched; a null or empty list returns at
        // once.
        ToDoCommentRemovingHandler toDoCommentRemovingHandler = new ToDoCommentRemovingHandler();
        toDoCommentRemovingHandler.handle(compilationUnit, todoAndSuccessTestCases);
    }

    /**
     * Logging only; neither the compilation unit nor any test file is changed.
     */
    public void doEncryptAndLogCompilationIssueHandler(CompilationErrorContext compilationErrorContext) {
        EncryptAndLogCompilationIssueHandler encryptAndLogCompilationIssueHandler = new EncryptAndLogCompilationIssueHandler();
        encryptAndLogCompilationIssueHandler.handle(compilationErrorContext);
    }
}
