package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.util.TestBodyGenerator;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.Optional;

/**
 * Renders the method bodies and comments out the statements of disabled tests
 */
public class CommentOutStatementsStageProcessor implements TestStageProcessor {

    /**
     * Renders the method bodies, then comments out the statements of disabled tests
     *
     * @param testGenerationData containing relevant internal metadata needed for test generation
     * @param testOutputData     current state of the test code which will be updated
     * @param renderer           renderers for the specific template used
     */
    @Override
    public void execute(TestGenerationData testGenerationData,
                        TestOutputData testOutputData,
                        AbstractRenderer renderer) {

        // Runs before the comment-out step, which works on the statements already present in the
        // test class declaration.
        renderer.renderMethodBodies();

        // comment out statements based on method level status 'disabled'
        commentOutStatements(testGenerationData, testOutputData);

    }

    /**
     * For disabled tests, turn every statement of the test body into a line comment.
     */
    private static void commentOutStatements(TestGenerationData testGenerationData, TestOutputData testOutputData) {

        boolean commentOut;
        for (PathInputLevelGenerationData pathGenerationData :
                testGenerationData.getPathGenerationDataList()) {

            // && binds tighter than ||, so this is (disabled && commentOutDisabledTests) ||
            // isCommentedOut. A path marked commented out is commented out regardless of the
            // setting.
            if (testOutputData.getPathOutputData(pathGenerationData).isDisabled() &&
                    testOutputData.isCommentOutDisabledTests() || pathGenerationData.isCommentedOut()) {
                commentOut = true;
            } else {
                commentOut = false;
            }

            // Only the first method with this name is changed. Other methods of the same name keep
            // their statements.
            Optional<MethodDeclaration> methodDeclaration = testOutputData.getTestClassDeclaration()
                    .getMethodsByName(pathGenerationData.getTestMethodName()).stream().findFirst();
            // When no method matches, the path is left as it is.
            if (commentOut && methodDeclaration.isPresent()) {
                BlockStmt blockStmt = TestBodyGenerator.getBody(methodDeclaration.get());

                // Iterates over a copy because the loop removes statements from the block's own
                // list.
                for (Statement statement : new ArrayList<>(blockStmt.getStatements())) {
                    blockStmt.remove(statement);
                    // The statement's own comment is detached and kept as a separate orphan
                    // comment. This way toString below prints only the code, and the comment does
                    // not appear twice.
                    Optional<Comment> existingComment = statement.getComment();
                    statement.removeComment();
                    existingComment.ifPresent(blockStmt::addOrphanComment);
                    // The printed code of the statement becomes the text of a line comment.
                    blockStmt.addOrphanComment(new LineComment(statement.toString()));
                }
            }
        }
    }
}
