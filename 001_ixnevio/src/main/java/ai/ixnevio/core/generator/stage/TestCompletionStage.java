/*
 * Finishes a generated test class by rendering imports and then commenting out the bodies of
 * flagged test methods. A path is flagged when it is marked commented, or when its output records
 * an unsolved problem and the run is a batch job. The method is found by path name in the class
 * declaration, and its statements are replaced by comment lines.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.util.JavaParserUtil;
import ai.ixnevio.core.generator.util.RenderUtil;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class TestCompletionStage implements TestStageProcessor {
    @Override
    public void execute(final TestGenerationData inputData, final TestOutputData outputData, AbstractTestRenderer abstractTestRenderer) {
        abstractTestRenderer.renderImports();
        commentStatementsForUnsolved(inputData, outputData);
    }

    private static void commentStatementsForUnsolved(final TestGenerationData inputData, final TestOutputData outputData) {
        for (final MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {

            for (final PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {

                final PathOutputData pathOutputData = outputData.getPathOutputData(data);

                // Example: an unsolved problem in a non-batch run, on a path not marked commented,
                // gives false and the code stays live. The same problem in a batch run gives true.
                final boolean commentTodo = (pathOutputData.isAddCommentProblemNotSolved() && outputData.isBatchJob()) || (data.isCommented());
                commentCode(outputData, data, commentTodo);
            }
        }
    }

    private static void commentCode(final TestOutputData outputData, final PathInputLevelGenerationData data, final boolean commentTodo) {
        // Only the first method with the path name is used. If none exists, the path is left
        // untouched.
        final Optional<MethodDeclaration> methodDeclaration = outputData.getClassOrInterfaceDeclaration().getMethodsByName(data.getPathName()).stream().findFirst();

        if (commentTodo && methodDeclaration.isPresent()) {
            //remove all the statements inside that and comment it and put it back the statements
            final BlockStmt body = RenderUtil.getBody(methodDeclaration.get());
            // The statements are copied before the body is cleared, so the nodes survive and can
            // be turned into comments.
            final List<Statement> statements = new ArrayList<>(body.getStatements());
            body.setStatements(new NodeList<>());
            final List<Comment> commentedCode = JavaParserUtil.convertStatementsToComment(statements);
            // The comments are attached as orphan comments, so the method body ends up with no
            // statements, only comment lines.
            commentedCode.forEach(body::addOrphanComment);
        }
    }

    private static List<Comment> getCodeAsComments(final Statement statement) {
        final List<Comment> commentedCode = new ArrayList<>();
        if(statement instanceof TryStmt tryStmt){
            tryStmt.getTryBlock().getStatements().forEach(s->commentedCode.addAll(getCodeAsComments(s)));
        } else {
            final Optional<Comment> comment = statement.getComment();
            statement.removeComment();
            comment.ifPresent(commentedCode::add);
            commentedCode.add(new LineComment(statement.toString()));
        }
        return commentedCode;
    }
}
