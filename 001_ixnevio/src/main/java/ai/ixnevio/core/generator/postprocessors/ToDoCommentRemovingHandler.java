package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class for removing ToDo comments on success test cases.
 */
public class ToDoCommentRemovingHandler implements PostProcessingHandler {

    /**
     * Removes ToDo comments on success test cases.
     *
     * @param compilationUnit        The compilation unit that contains the test cases.
     * @param todoAndSuccessTestNames The list of success test cases.
     */
    public void handle(CompilationUnit compilationUnit, List<String> todoAndSuccessTestNames) {
        // A null or empty list leaves the compilation unit untouched.
        if (CollectionUtils.isEmpty(todoAndSuccessTestNames)) {
            return;
        }

        var methods = ReconciliatorUtil.getTypeDeclaration(compilationUnit).getMembers();
        methods.forEach(method -> {
            if (method instanceof MethodDeclaration methodDeclaration) {
                var methodName = methodDeclaration.getName().getIdentifier();
                // Abstract or interface methods without a body are skipped.
                if (todoAndSuccessTestNames.contains(methodName) && methodDeclaration.getBody().isPresent()) {
                    BlockStmt blockStmt = methodDeclaration.getBody().get();

                    processBlockStmt(blockStmt);
                }
            }
        });
    }

    private void processBlockStmt(BlockStmt blockStmt) {
        // An empty block returns at once, so its orphan comments are never cleaned either.
        if (blockStmt.getStatements().isEmpty()) {
            return;
        }
        // Only try blocks are descended into; statements nested in if, loop, catch or finally
        // blocks keep their comments.
        processStatements(blockStmt.getStatements());

        List<Comment> orphanComments = blockStmt.getOrphanComments();
        Set<Comment> commentsToRemove = new HashSet<>();

        for (Comment orphanComment : orphanComments) {
            checkAndRemoveTodoComment(orphanComment);
            if (StringUtils.isBlank(orphanComment.getContent())) {
                commentsToRemove.add(orphanComment);
            }
        }
        // Blank orphan comments are collected first and removed only after the scan has finished.
        commentsToRemove.forEach(blockStmt::removeOrphanComment);
    }

    private void processStatements(NodeList<Statement> statements) {
        for (Statement statement : statements) {
            Optional<Comment> c = statement.getComment();
            if (statement instanceof TryStmt tryStmt) {
                processBlockStmt(tryStmt.getTryBlock());
            }
            if (c.isPresent()) {
                Comment statementComment = c.get();

                checkAndRemoveTodoComment(statementComment);
                if (StringUtils.isBlank(statementComment.getContent())) {
                    // Clearing the comment removes it from the statement instead of leaving an
                    // empty "//" behind.
                    statement.setComment(null);
                }
            }
        }
    }

    private void checkAndRemoveTodoComment(Comment comment) {
        if (comment == null) {
            return;
        }
        String content = comment.getContent();
        boolean todo = content.contains("TODO: Help needed!");
        if (todo) {
            // keep only the text before the marker
            String[] split = content.split("TODO: Help needed!", 2);
            comment.setContent(split[0]);
        }
        for (ToDoComment toDoComment : EnumSet.allOf(ToDoComment.class)) {

            if (content.contains(toDoComment.getContent())) {
                comment.setContent("");
            }
        }
    }

}
