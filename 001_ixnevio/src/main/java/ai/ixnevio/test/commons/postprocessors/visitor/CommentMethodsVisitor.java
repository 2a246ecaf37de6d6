/*
 * Rewrites the bodies of selected methods so that every former statement and comment survives only
 * as a comment. For each visited method whose name is in the given list, it moves the body's
 * orphan comments first, then each statement's own comment and the statement's text, onto new
 * empty statements, and swaps the new body in. A statement that prints on several lines becomes a
 * block comment, and a single-line one becomes a line comment. A listed method without a body
 * makes the visit throw.
 */
package ai.ixnevio.test.commons.postprocessors.visitor;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.EmptyStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Visitor to comment the methods
 */
public class CommentMethodsVisitor extends VoidVisitorAdapter<Void> {

    /**
     * Simple method names to rewrite, so every overload of a listed name is rewritten.
     */
    private final List<String> methodToComment;

    public CommentMethodsVisitor(List<String> methodToComment) {
        this.methodToComment = methodToComment;
    }

    @Override
    public void visit(MethodDeclaration methodDeclaration, Void arg) {
        String methodName = methodDeclaration.getNameAsString();
        if (methodToComment.contains(methodName)) {
            // Throws IllegalStateException for a listed abstract or interface method, which has no
            // body.
            BlockStmt currentBody = getBody(methodDeclaration);
            BlockStmt newBody = new BlockStmt();
            // Store the previous statements in a list
            List<Statement> previousStatements = new ArrayList<>(currentBody.getStatements());
            // Store the previous orphan comments in a list
            List<Comment> previousComments = new ArrayList<>(currentBody.getOrphanComments());
            // Have a list for the new statements
            List<Statement> newStatements = new ArrayList<>();
            // Go through orphan comments
            convertPreviousCommentsToCommentedStatements(previousComments, currentBody, newStatements);
            // Go through statements
            convertPreviousStatementsToCommentedStatements(previousStatements, currentBody, newStatements);
            // Update method body with all these new statements
            newStatements.forEach(newBody::addStatement);
            // Orphan comments are added before all statements, so an orphan comment that sat
            // between two statements moves to the top of the new body.
            methodDeclaration.setBody(newBody);
        }
    }

    private void convertPreviousStatementsToCommentedStatements(List<Statement> previousStatements,
            BlockStmt currentBody, List<Statement> newStatements) {
        // Each statement's attached comment is emitted just before its text, which keeps the
        // comment-then-code order; for example `int x = 1;` becomes `// int x = 1;`.
        for (Statement statement : previousStatements) {
            currentBody.remove(statement);
            Optional<Comment> comment = statement.getComment();
            // The comment is detached before toString so the printed statement text does not
            // repeat it.
            statement.removeComment();
            comment.ifPresent(removedComment ->
                    newStatements.add(createEmptyStmtWithComment(createNewComment(removedComment))));
            String statementStr = statement.toString();
            // For example, an if statement with a braced block prints across lines and becomes one
            // block comment, while `return a + b;` stays on one line.
            if (statementStr.contains("\n")) {
                // BlockComment
                newStatements.add(createEmptyStmtWithComment(new BlockComment(statementStr)));
            } else {
                // LineComment
                newStatements.add(createEmptyStmtWithComment(new LineComment(statementStr)));
            }
        }
    }

    private void convertPreviousCommentsToCommentedStatements(List<Comment> previousComments,
            BlockStmt currentBody, List<Statement> newStatements) {
        for (Comment comment: previousComments) {
            currentBody.removeOrphanComment(comment);
            newStatements.add(createEmptyStmtWithComment(createNewComment(comment)));
        }
    }

    /**
     * Anything that is neither a block nor a Javadoc comment, including a line comment, is rebuilt
     * as a line comment with the same content.
     */
    private Comment createNewComment(Comment removedComment) {
        // Recreate the comment with the same kind as the original
        if (removedComment instanceof BlockComment) {
            return new BlockComment(removedComment.getContent());
        } else if (removedComment instanceof JavadocComment) {
            return new JavadocComment(removedComment.getContent());
        }
        return new LineComment(removedComment.getContent());
    }

    /**
     * Each comment rides on an empty statement, which prints as a lone ";" line that
     * CommentHandler.removeEmptyStatements later drops.
     */
    private EmptyStmt createEmptyStmtWithComment(Comment removedComment) {
        EmptyStmt stmt = new EmptyStmt();
        stmt.setComment(removedComment);
        stmt.removeForced();
        return stmt;
    }

    private static BlockStmt getBody(MethodDeclaration methodDeclaration) {
        Optional<BlockStmt> body = methodDeclaration.getBody();
        if (body.isPresent()) {
            return body.get();
        }
        throw new IllegalStateException("Method without body");
    }
}
