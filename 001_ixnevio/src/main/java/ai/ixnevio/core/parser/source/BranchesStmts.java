/*
 * Groups JavaParser nodes by kind. There is one list per kind: branches, loops, returns, try
 * blocks, switches, method calls, binary expressions and unary expressions. Each getter returns
 * the live list rather than a copy, so callers fill and read the collections through the getters.
 * The lists start empty, and because the fields are final they are never replaced.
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
 * The class has no logic of its own, so the order of the nodes and any duplicates among them
 * depend on how callers append to the returned lists.
 */
class BranchesStmts {

    /**
     * Ternary expressions of the form cond ? a : b, kept alongside the statement kinds below.
     */
    private final List<ConditionalExpr> lstConditionalExpr = new ArrayList<>();
    private final List<IfStmt> lstIfStmt = new ArrayList<>();
    private final List<ForStmt> lstForStmt = new ArrayList<>();
    private final List<ForEachStmt> lstForEachStmt = new ArrayList<>();
    private final List<WhileStmt> lstWhileStmt = new ArrayList<>();
    /**
     * Do-while loops, which JavaParser models as DoStmt.
     */
    private final List<DoStmt> lstDoWhileStmt = new ArrayList<>();
    private final List<ReturnStmt> lstReturnStmt = new ArrayList<>();
    private final List<TryStmt> lstTryStmt = new ArrayList<>();
    private final List<SwitchStmt> lstSwitchStmt = new ArrayList<>();
    private final List<MethodCallExpr> lstMethodCallExpr = new ArrayList<>();
    private final List<BinaryExpr> lstBinaryExpr = new ArrayList<>();
    private final List<UnaryExpr> lstUnaryExpr = new ArrayList<>();

    /**
     * Additions a caller makes to the returned list are visible to every later call of this
     * getter.
     */
    public List<BinaryExpr> getLstBinaryExpr() {
        return lstBinaryExpr;
    }

    public List<UnaryExpr> getLstUnaryExpr() {
        return lstUnaryExpr;
    }

    public List<ConditionalExpr> getLstConditionalExpr() {
        return lstConditionalExpr;
    }

    public List<IfStmt> getLstIfStmt() {
        return lstIfStmt;
    }

    public List<ForStmt> getLstForStmt() {
        return lstForStmt;
    }

    public List<ForEachStmt> getLstForEachStmt() {
        return lstForEachStmt;
    }

    public List<WhileStmt> getLstWhileStmt() {
        return lstWhileStmt;
    }

    public List<DoStmt> getLstDoWhileStmt() {
        return lstDoWhileStmt;
    }

    public List<ReturnStmt> getLstReturnStmt() {
        return lstReturnStmt;
    }

    public List<TryStmt> getLstTryStmt() {
        return lstTryStmt;
    }

    public List<SwitchStmt> getLstSwitchStmt() {
        return lstSwitchStmt;
    }

    public List<MethodCallExpr> getLstMethodCallExpr() {
        return lstMethodCallExpr;
    }
}
