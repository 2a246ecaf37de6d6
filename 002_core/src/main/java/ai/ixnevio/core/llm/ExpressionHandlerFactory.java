/*
 * Maps a JavaParser AST node to the handler object that will process it, chosen by the node's
 * runtime type. Each call builds a fresh handler wrapping the given node, so handlers share no
 * state through this class. A node of any type not listed gets a NoOpHandler.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.expressionhandlers.AssignHandler;
import ai.ixnevio.core.llm.expressionhandlers.BinaryExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.BlockHandler;
import ai.ixnevio.core.llm.expressionhandlers.BreakHandler;
import ai.ixnevio.core.llm.expressionhandlers.CatchHandler;
import ai.ixnevio.core.llm.expressionhandlers.ClassDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.CompilationUnitHandler;
import ai.ixnevio.core.llm.expressionhandlers.ConditionalExprHandler;
import ai.ixnevio.core.llm.expressionhandlers.DoHandler;
import ai.ixnevio.core.llm.expressionhandlers.EnumConstantHandler;
import ai.ixnevio.core.llm.expressionhandlers.EnumHandler;
import ai.ixnevio.core.llm.expressionhandlers.ExpressionHandler;
import ai.ixnevio.core.llm.expressionhandlers.ExpressionStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.ForEachHandler;
import ai.ixnevio.core.llm.expressionhandlers.ForHandler;
import ai.ixnevio.core.llm.expressionhandlers.IfHandler;
import ai.ixnevio.core.llm.expressionhandlers.ImportHandler;
import ai.ixnevio.core.llm.expressionhandlers.InstanceOfHandler;
import ai.ixnevio.core.llm.expressionhandlers.LabeledHandler;
import ai.ixnevio.core.llm.expressionhandlers.LogicalNotHandler;
import ai.ixnevio.core.llm.expressionhandlers.MethodCallHandler;
import ai.ixnevio.core.llm.expressionhandlers.MethodDeclarationHandler;
import ai.ixnevio.core.llm.expressionhandlers.NoOpHandler;
import ai.ixnevio.core.llm.expressionhandlers.PackageHandler;
import ai.ixnevio.core.llm.expressionhandlers.ParameterHandler;
import ai.ixnevio.core.llm.expressionhandlers.ReturnHandler;
import ai.ixnevio.core.llm.expressionhandlers.SimpleNameHandler;
import ai.ixnevio.core.llm.expressionhandlers.SwitchHandler;
import ai.ixnevio.core.llm.expressionhandlers.ThrowStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.TryStmtHandler;
import ai.ixnevio.core.llm.expressionhandlers.TypeHandler;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.InstanceOfExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.nodeTypes.SwitchNode;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.Type;

/**
 * Stateless dispatcher; the private constructor below throws, so no instance can exist, even
 * through reflection.
 */
public final class ExpressionHandlerFactory {

	private ExpressionHandlerFactory() {
		throw new UnsupportedOperationException(
				"This is a utility class and cannot be instantiated");
	}

	/**
	 * Tests the node against each listed AST type in order and returns the handler for the first
	 * match. Pattern matching hands each handler the node already cast to its specific type.
	 * Because the first match wins, putting a broad type such as Type or SwitchNode ahead of a
	 * narrower one would change which handler is chosen.
	 */
	public static ExpressionHandler createHandler(Node node) {
		// CompilationUnit is tested first; it is the root node that UnitRewriteContext.handle
		// passes in.
		if (node instanceof CompilationUnit cu) {
			return new CompilationUnitHandler(cu);
		} else if (node instanceof PackageDeclaration pd) {
			return new PackageHandler(pd);
		} else if (node instanceof BlockStmt bs) {
			return new BlockHandler(bs);
		} else if (node instanceof ClassOrInterfaceDeclaration cd) {
			return new ClassDeclarationHandler(cd);
		} else if (node instanceof ExpressionStmt es) {
			return new ExpressionStmtHandler(es);
		} else if (node instanceof ForEachStmt fes) {
			return new ForEachHandler(fes);
		} else if (node instanceof IfStmt is) {
			return new IfHandler(is);
		} else if (node instanceof ImportDeclaration id) {
			return new ImportHandler(id);
		} else if (node instanceof MethodDeclaration md) {
			return new MethodDeclarationHandler(md);
		} else if (node instanceof Parameter p) {
			return new ParameterHandler(p);
		} else if (node instanceof ReturnStmt rs) {
			return new ReturnHandler(rs);
		} else if (node instanceof Type t) {
			return new TypeHandler(t);
		} else if (node instanceof SimpleName sn) {
			return new SimpleNameHandler(sn);
		} else if (node instanceof BinaryExpr be) {
			return new BinaryExprHandler(be);
		} else if (node instanceof UnaryExpr ue) {
			return new LogicalNotHandler(ue);
		} else if (node instanceof EnumDeclaration ed) {
			return new EnumHandler(ed);
		} else if (node instanceof EnumConstantDeclaration ecd) {
			return new EnumConstantHandler(ecd);
		} else if (node instanceof ThrowStmt ts) {
			return new ThrowStmtHandler(ts);
		} else if (node instanceof TryStmt ts) {
			return new TryStmtHandler(ts);
		} else if (node instanceof CatchClause cc) {
			return new CatchHandler(cc);
		} else if (node instanceof InstanceOfExpr iof) {
			return new InstanceOfHandler(iof);
		} else if (node instanceof AssignExpr ae) {
			return new AssignHandler(ae);
		} else if (node instanceof ConditionalExpr ce) {
			return new ConditionalExprHandler(ce);
		} else if (node instanceof SwitchNode sn) {
			return new SwitchHandler(sn);
		} else if (node instanceof DoStmt ds) {
			return new DoHandler(ds);
		} else if (node instanceof BreakStmt bs) {
			return new BreakHandler(bs);
		} else if (node instanceof MethodCallExpr mce) {
			return new MethodCallHandler(mce);
		} else if (node instanceof LabeledStmt ls) {
			return new LabeledHandler(ls);
		} else if (node instanceof ForStmt fs) {
			return new ForHandler(fs);
		}
		// Fallback for every unmatched node type, and for a null node, which fails every
		// instanceof test, so callers always get a non-null handler.
		return new NoOpHandler();
	}

}
