/*
 * Picks the ExpressionHandler that turns one JavaParser or project expression node into a name
 * fragment, by testing the node's class along a fixed chain. Many handlers call createHandler
 * again for their sub-expressions, so naming a whole condition is a recursive walk down the tree.
 * The positive flag reaches only the handlers whose names can be negated; the others drop it.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ArrayAccessExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.InstanceOfExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.SuperExpr;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.expr.TypeExpr;
import com.github.javaparser.ast.expr.UnaryExpr;

import ai.ixnevio.core.common.expression.ForEachExpr;

/**
 * Factory class to create necessary handlers
 */
public final class ExpressionHandlerFactory {

    /**
     * Returns needed expression handler based on the type of statement
     *
     * @param expression Statement to be formatted/named
     * @param positive   Flag to identify if an expression is true or false
     * @return Expression handler
     */
    public static ExpressionHandler createHandler(Expression expression, boolean positive) {
        // The first matching instanceof wins, so a new subtype must be tested before its
        // supertype. A null expression matches nothing and falls through to
        // DefaultBranchExpressionHandler, which yields "DefaultBranch".
        if (expression instanceof BinaryExpr) {
            // Only the operator word depends on the flag; the binary handler names both operands
            // with true.
            return new BinaryExpressionHandler((BinaryExpr) expression, positive);
        } else if (expression instanceof NameExpr) {
            return new NameExpressionHandler((NameExpr) expression, positive);
        } else if (expression instanceof MethodCallExpr) {
            return new MethodCallExpressionHandler((MethodCallExpr) expression, positive);
        } else if (expression instanceof NullLiteralExpr) {
            // Null literals ignore the flag.
            return new NullLiteralExpressionHandler((NullLiteralExpr) expression);
        } else if (expression instanceof ForEachExpr) {
            // ForEachExpr goes to an empty-check handler and keeps the flag.
            return new EmptyCheckExpressionHandler((ForEachExpr) expression, positive);
        }else if (expression instanceof IntegerLiteralExpr) {
            return new IntegerLiteralExpressionHandler((IntegerLiteralExpr) expression);
        } else if (expression instanceof ArrayAccessExpr) {
            // The flag picks the joining word: with true, arr[i] is named index + "IndexOf" +
            // array, and with false, index + "NotIndexOf" + array.
            return new ArrayAccessExpressionHandler((ArrayAccessExpr) expression, positive);
        } else if (expression instanceof FieldAccessExpr) {
            return new FieldAccessExpressionHandler((FieldAccessExpr) expression, positive);
        } else if (expression instanceof CharLiteralExpr) {
            return new CharLiteralExpressionHandler((CharLiteralExpr) expression, positive);
        } else if (expression instanceof DoubleLiteralExpr) {
            return new DoubleLiteralExpressionHandler((DoubleLiteralExpr) expression);
        } else if (expression instanceof EnclosedExpr) {
            // The flag is forwarded unchanged, so a negation outside the parentheses reaches the
            // inner expression.
            return new EnclosedExpressionHandler((EnclosedExpr) expression, positive);
        } else if (expression instanceof LongLiteralExpr) {
            return new LongLiteralExpressionHandler((LongLiteralExpr) expression);
        } else if (expression instanceof ThisExpr) {
            return new ThisExpressionHandler((ThisExpr) expression);
        } else if (expression instanceof UnaryExpr) {
            // The unary handler flips the flag when its operator matches
            // ExpressionOperatorResult.NOT_TRUE, so "!x" named as positive names x as negative.
            return new UnaryExpressionHandler((UnaryExpr) expression, positive);
        } else if (expression instanceof InstanceOfExpr) {
            return new InstanceOfExpressionHandler((InstanceOfExpr) expression, positive);
        } else if (expression instanceof ai.ixnevio.core.common.expression.CatchExpr) {
            // CatchExpr and SwitchCaseExpr are the project's own Expression subclasses, written
            // fully qualified. A caught exception is named "Caught" followed by its parameter
            // type's name.
            return new CatchExpressionHandler((ai.ixnevio.core.common.expression.CatchExpr) expression);
        } else if (expression instanceof ai.ixnevio.core.common.expression.SwitchCaseExpr) {
            return new SwitchCaseExpressionHandler((ai.ixnevio.core.common.expression.SwitchCaseExpr) expression);
        } else if (expression instanceof StringLiteralExpr) {
            return new StringLiteralExpressionHandler((StringLiteralExpr) expression, positive);
        } else if (expression instanceof SuperExpr) {
            return new SuperExpressionHandler((SuperExpr) expression);
        } else if (expression instanceof MethodReferenceExpr) {
            return new MethodReferenceExpressionHandler((MethodReferenceExpr) expression);
        } else if (expression instanceof TypeExpr) {
            return new TypeExpressionHandler((TypeExpr) expression);
        } else if (expression instanceof LambdaExpr) {
            return new LambdaExpressionHandler((LambdaExpr) expression);
        } else if (expression instanceof ConditionalExpr) {
            // Here the flag selects the branch rather than negating: true appends the
            // then-expression's name to the condition's name, and false appends the
            // else-expression's name.
            return new ConditionalExpressionHandler((ConditionalExpr) expression, positive);
        } else if (expression instanceof ObjectCreationExpr) {
            return new ObjectCreationExpressionHandler((ObjectCreationExpr) expression);
        } else if (expression instanceof BooleanLiteralExpr) {
            return new BooleanLiteralExpressionHandler((BooleanLiteralExpr) expression);
        } else if (expression instanceof SwitchExpr) {
            return new SwitchExpressionHandler((SwitchExpr) expression);
        } else if (expression instanceof ClassExpr) {
            return new ClassExpressionHandler((ClassExpr) expression);
        } else if (expression instanceof AssignExpr) {
            // Assignments ignore the flag; their handler always asks for the positive operator
            // word.
            return new AssignExpressionHandler((AssignExpr) expression);
        } else if (expression instanceof CastExpr) {
            return new CastExpressionHandler((CastExpr) expression);
        } else {
            // Reached for every expression type not listed above, and for null.
            return new DefaultBranchExpressionHandler();
        }
    }

    /**
     * Private as this is a utility class
     */
    private ExpressionHandlerFactory() {
        // Throwing also blocks construction through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
