/*
 * Keeps twelve separate lists of JavaParser nodes, one per node kind: conditional, if, for,
 * for-each, while, do, return, try and switch nodes, plus method calls, binary and unary
 * expressions. The class has no add method, so nodes go in only through the lists its getters
 * return. Each getter hands back the live field rather than a copy, so anything added through one
 * reference is seen by every later caller. The lists start empty, keep insertion order and accept
 * duplicates.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private, so only code in this package can create or read a collector.
 */
class AstNodeCollector {
    /**
     * Each field is final, so the list instance never changes and every getter call sees the same
     * object.
     */
    private final List<ConditionalExpr> conditionalExprs = new ArrayList<>();
    private final List<IfStmt> ifStatements = new ArrayList<>();
    private final List<ForStmt> forStatements = new ArrayList<>();
    private final List<ForEachStmt> forEachStatements = new ArrayList<>();
    private final List<WhileStmt> whileStatements = new ArrayList<>();
    private final List<DoStmt> doStatements = new ArrayList<>();
    private final List<ReturnStmt> returnStatements = new ArrayList<>();
    private final List<TryStmt> tryStatements = new ArrayList<>();
    private final List<SwitchStmt> switchStatements = new ArrayList<>();
    private final List<MethodCallExpr> methodCallExprs = new ArrayList<>();
    private final List<BinaryExpr> binaryExprs = new ArrayList<>();
    private final List<UnaryExpr> unaryExprs = new ArrayList<>();

    /**
     * Returns the stored list itself, so adding or removing through the result changes the
     * collector's own state.
     */
    public List<BinaryExpr> getBinaryExprs() {
        return binaryExprs;
    }

    public List<UnaryExpr> getUnaryExprs() {
        return unaryExprs;
    }

    public List<ConditionalExpr> getConditionalExprs() {
        return conditionalExprs;
    }

    public List<IfStmt> getIfStatements() {
        return ifStatements;
    }

    public List<ForStmt> getForStatements() {
        return forStatements;
    }

    public List<ForEachStmt> getForEachStatements() {
        return forEachStatements;
    }

    public List<WhileStmt> getWhileStatements() {
        return whileStatements;
    }

    public List<DoStmt> getDoStatements() {
        return doStatements;
    }

    public List<ReturnStmt> getReturnStatements() {
        return returnStatements;
    }

    public List<TryStmt> getTryStatements() {
        return tryStatements;
    }
    /**
     * Like the other getters, this exposes the mutable backing list rather than a snapshot.
     */
    public List<SwitchStmt> getSwitchStatements() {
        return switchStatements;
    }

    public List<MethodCallExpr> getMethodCallExprs() {
        return methodCallExprs;
    }
}
