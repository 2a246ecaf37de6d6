/*
 * Strips comments from a parsed JavaParser tree in place: each visited line, block or Javadoc
 * comment is detached from the node that owns it, and each block statement loses its orphan
 * comments before its children are visited.
 */
package ai.ixnevio.core.common.visitors;

import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CommentRemoverVisitor extends VoidVisitorAdapter<Void> {
    @Override
    public void visit(LineComment comment, Void arg) {
        removeComment(comment);
    }

    @Override
    public void visit(BlockComment comment, Void arg) {
        removeComment(comment);
    }

    @Override
    public void visit(JavadocComment comment, Void arg) {
        removeComment(comment);
    }

    @Override
    public void visit(BlockStmt stmt, Void arg) {
        // Copy the list to avoid concurrent modification
        List<Comment> orphanComments = new ArrayList<>(stmt.getOrphanComments());
        for (Comment comment : orphanComments) {
            stmt.removeOrphanComment(comment);
        }
        // Recursing after the removal lets nested blocks clear their own orphan comments too.
        super.visit(stmt, arg);
    }

    private void removeComment(Comment comment) {
        // A comment with no owning node is left in place.
        comment.getCommentedNode().ifPresent(node -> node.setComment(null));
    }
}
