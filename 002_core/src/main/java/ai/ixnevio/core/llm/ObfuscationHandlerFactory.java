package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.obfuscationhandlers.FieldAccessObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ForEachObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.MethodCallObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.MethodDeclarationObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.NameExprObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.NoOpObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.NodeChildrenObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.ParameterObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.SimpleNameObfuscationHandler;
import ai.ixnevio.core.llm.obfuscationhandlers.VariableDeclarationObfuscationHandler;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.ArrayAccessExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

/**
 * Picks the handler NameGenerator uses to rename identifiers under a node.
 */
public final class ObfuscationHandlerFactory {

    private ObfuscationHandlerFactory() {
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }

    /**
     * The long instanceof chain is deliberate, so the complexity warning is silenced.
     */
    @SuppressWarnings("CyclomaticComplexity")
    public static ObfuscationHandler createHandler(Node node) {
        // All of these kinds share one handler class, with no kind-specific choice.
        if (node instanceof BlockStmt ||
                node instanceof AssertStmt ||
                node instanceof ExpressionStmt ||
                node instanceof ClassOrInterfaceType ||
                node instanceof BinaryExpr ||
                node instanceof UnaryExpr ||
                node instanceof EnclosedExpr ||
                node instanceof AssignExpr ||
                node instanceof ReturnStmt ||
                node instanceof TryStmt ||
                node instanceof CatchClause ||
                node instanceof CompilationUnit ||
                node instanceof ClassOrInterfaceDeclaration ||
                node instanceof ObjectCreationExpr ||
                node instanceof SwitchExpr ||
                node instanceof SwitchEntry ||
                node instanceof SwitchStmt ||
                node instanceof ArrayAccessExpr ||
                node instanceof ConditionalExpr) {
            return new NodeChildrenObfuscationHandler(node);
        } else if (node instanceof Parameter p) {
            return new ParameterObfuscationHandler(p);
        } else if (node instanceof SimpleName sn) {
            return new SimpleNameObfuscationHandler(sn);
        } else if (node instanceof NameExpr ne) {
            return new NameExprObfuscationHandler(ne);
        } else if (node instanceof VariableDeclarationExpr vd) {
            return new VariableDeclarationObfuscationHandler(vd);
        } else if (node instanceof MethodDeclaration md) {
            return new MethodDeclarationObfuscationHandler(md);
        } else if (node instanceof ForEachStmt fe) {
            return new ForEachObfuscationHandler(fe);
        } else if (node instanceof MethodCallExpr mc) {
            return new MethodCallObfuscationHandler(mc);
        } else if (node instanceof FieldAccessExpr fa) {
            return new FieldAccessObfuscationHandler(fa);
        }
        return new NoOpObfuscationHandler();
    }

}
