/*
 * Flattens JavaParser statements into a list of comments. For each statement the existing comment,
 * if any, comes first, followed by a LineComment holding the statement's source text. A try
 * statement is replaced by the recursively flattened statements of its try block, so its catch and
 * finally clauses do not appear.
 */
package ai.ixnevio.core.generator.util;

import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;

/**
 * Utility for handling javaparser related functions
 */
@UtilityClass
public class JavaParserUtil {

    public static List<Comment> convertStatementsToComment(List<Statement> statements) {
        return statements.stream().map(statement -> {
            if (statement instanceof TryStmt tryStmt)
                return convertStatementsToComment(tryStmt.getTryBlock().getStatements());
            else {
                final List<Comment> comments = new ArrayList<>();
                final Optional<Comment> comment = statement.getComment();
                // The comment is detached before toString so the printed source does not repeat
                // it; this changes the caller's statements.
                statement.removeComment();
                comment.ifPresent(comments::add);
                comments.add(new LineComment(statement.toString()));
                return comments;
            }
        }).flatMap(Collection::stream).toList();
    }
}
