/*
 * Maps a parsed JavaParser node to a new handler object that decides how identifiers under that
 * node get renamed. The static factory method tests the node's runtime type against a fixed chain
 * of checks and wraps the node in the matching handler. Nodes whose types are not listed get a
 * default handler, and a few kinds of node get one that leaves them untouched. Each call builds a
 * fresh handler, so no state is shared between calls.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.obfuscationhandlers.BlockStmtObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.DefaultObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.FieldAccessExprObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ForEachStmtObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ForStmtObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.LambdaExprObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.MethodCallExprObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.MethodDeclarationObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.MethodReferenceExprObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.NameExprObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.NoObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ParameterObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.SimpleNameObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.TryStmtObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.VariableDeclaratorObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.WhileStmtObfuscationHandler;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.LiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;

/**
 * Picks the handler the Obfuscator uses to rename identifiers under a node.
 */
public final class ObfuscationHandlerFactory {

    /**
     * The private constructor blocks subclassing and normal construction, and the throw also stops
     * reflective instantiation, so the class is only used through its static method.
     */
    private ObfuscationHandlerFactory() {
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }

    /**
     * Nodes without a handler of their own (statements, expressions, class and type nodes) have
     * their children visited; package, import, annotation, literal and comment nodes are left
     * as they are.
     */
    @SuppressWarnings("CyclomaticComplexity")
    public static ObfuscationHandler handleExpressions(Node node) {
        // The branches are pattern-matching instanceof checks (Java 16 or later), and the first
        // match wins. The listed JavaParser types do not extend one another, so reordering these
        // branches does not change the result. A new type added here must go above the null and
        // default cases to take effect.
        if (node instanceof BlockStmt blockStmt) {
            return new BlockStmtObfuscationHandler(blockStmt);
        } else if (node instanceof Parameter p) {
            // The parameter handler receives the whole Parameter node, not just its name, so that
            // handler decides what inside it is renamed.
            return new ParameterObfuscationHandler(p);
        } else if (node instanceof SimpleName sn) {
            // A SimpleName is the bare identifier node. A NameExpr is a separate expression type
            // that holds a SimpleName, so each has its own branch.
            return new SimpleNameObfuscationHandler(sn);
        } else if (node instanceof NameExpr ne) {
            return new NameExprObfuscationHandler(ne);
        } else if (node instanceof VariableDeclarator vd) {
            return new VariableDeclaratorObfuscationHandler(vd);
        } else if (node instanceof MethodDeclaration md) {
            return new MethodDeclarationObfuscationHandler(md);
        } else if (node instanceof ForEachStmt fe) {
            return new ForEachStmtObfuscationHandler(fe);
        } else if (node instanceof ForStmt fs) {
            return new ForStmtObfuscationHandler(fs);
        } else if (node instanceof WhileStmt ws) {
            return new WhileStmtObfuscationHandler(ws);
        } else if (node instanceof TryStmt ts) {
            return new TryStmtObfuscationHandler(ts);
        } else if (node instanceof LambdaExpr le) {
            return new LambdaExprObfuscationHandler(le);
        } else if (node instanceof MethodCallExpr mc) {
            // Method calls, method references and field accesses each get a dedicated handler,
            // separate from NameExpr, because their names appear in different node types.
            return new MethodCallExprObfuscationHandler(mc);
        } else if (node instanceof MethodReferenceExpr mr) {
            return new MethodReferenceExprObfuscationHandler(mr);
        } else if (node instanceof FieldAccessExpr fa) {
            return new FieldAccessExprObfuscationHandler(fa);
        } else if (node == null
                || node instanceof PackageDeclaration
                || node instanceof ImportDeclaration
                || node instanceof AnnotationExpr
                || node instanceof LiteralExpr
                || node instanceof Comment) {
            // Null reaches this branch because every instanceof test above is false for null. The
            // no-op handler takes no node, so it never dereferences one. Package, import,
            // annotation, literal and comment nodes also end here and are left unchanged.
            return new NoObfuscationHandler();
        }
        // Here the node is always non-null and matched none of the listed types. Examples are
        // ClassOrInterfaceDeclaration, IfStmt or BinaryExpr, which the default handler takes so
        // that their children can be visited.
        return new DefaultObfuscationHandler(node);
    }

}
