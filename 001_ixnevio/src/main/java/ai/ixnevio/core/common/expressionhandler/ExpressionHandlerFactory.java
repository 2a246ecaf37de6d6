/*
 * Turns a JavaParser expression node into the handler that renders it as a name fragment through
 * getNamedExpression, and it is the single entry point the handlers shown here use to render their
 * own sub-expressions. Type checks run top to bottom and the first match wins. The boolean flag is
 * passed only to handlers whose constructors accept it. Literal, type, lambda, switch, try-catch,
 * cast, assignment and similar handlers ignore it, so for those nodes the positive and negated
 * renderings are the same.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.expression.ForEachExpr;
import ai.ixnevio.core.common.expression.SwitchCaseExpr;
import ai.ixnevio.core.common.expression.TryCatchExpr;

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

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ExpressionHandlerFactory {

    /**
     * The flag picks the positive or negated wording. In the handlers shown, false adds "Not" or
     * swaps "IsNotEmpty" for "IsEmpty". Children are usually rendered with true so the negation
     * appears only once. Because the checks run in order, a new branch for a type that extends one
     * already listed must go above that branch, or it will never be reached.
     */
    public static ExpressionHandler getExpressionHandler(final Expression expr, final boolean evlRes) {
        if (expr instanceof BinaryExpr binaryExpr) {
            return new BinaryExpressionHandler(binaryExpr, evlRes);
        } else if (expr instanceof NameExpr nameExpr) {
            return new NameExpressionHandler(nameExpr, evlRes);
        } else if (expr instanceof MethodCallExpr methodCallExpr) {
            return new MethodCallExpressionHandler(methodCallExpr, evlRes);
        } else if (expr instanceof NullLiteralExpr nullLiteralExpr) {
            // Null, integer, double, long, this, super, type, class and boolean literals carry no
            // truth sense of their own, so the flag is dropped for them.
            return new NullLiteralExpressionHandler(nullLiteralExpr);
        } else if (expr instanceof ForEachExpr forEachExpr) {
            return new ForEachExpressionHandler(forEachExpr, evlRes);
        } else if (expr instanceof IntegerLiteralExpr integerLiteralExpr) {
            return new IntegerLiteralExpressionHandler(integerLiteralExpr);
        } else if (expr instanceof ArrayAccessExpr arrayAccessExpr) {
            return new ArrayAccessExpressionHandler(arrayAccessExpr, evlRes);
        } else if (expr instanceof FieldAccessExpr fieldAccessExpr) {
            return new FieldAccessExpressionHandler(fieldAccessExpr, evlRes);
        } else if (expr instanceof CharLiteralExpr charLiteralExpr) {
            return new CharLiteralExpressionHandler(charLiteralExpr, evlRes);
        } else if (expr instanceof DoubleLiteralExpr doubleLiteralExpr) {
            return new DoubleLiteralExpressionHandler(doubleLiteralExpr);
        } else if (expr instanceof EnclosedExpr enclosedExpr) {
            return new EnclosedExpressionHandler(enclosedExpr, evlRes);
        } else if (expr instanceof LongLiteralExpr longLiteralExpr) {
            return new LongLiteralExpressionHandler(longLiteralExpr);
        } else if (expr instanceof ThisExpr thisExpr) {
            return new ThisExpressionHandler(thisExpr);
        } else if (expr instanceof UnaryExpr unaryExpr) {
            return new UnaryExpressionHandler(unaryExpr, evlRes);
        } else if (expr instanceof InstanceOfExpr instanceOfExpr) {
            return new InstanceOfExpressionHandler(instanceOfExpr, evlRes);
        } else if (expr instanceof TryCatchExpr tryCatchExpr) {
            // TryCatchExpr, SwitchCaseExpr and ForEachExpr are project types, not JavaParser
            // types. They must be listed here, or they fall through to the default handler.
            return new TryCatchExpressionHandler(tryCatchExpr);
        } else if (expr instanceof SwitchCaseExpr switchCaseExpr) {
            return new SwitchCaseExpressionHandler(switchCaseExpr);
        } else if (expr instanceof StringLiteralExpr stringLiteralExpr) {
            return new StringLiteralExpressionHandler(stringLiteralExpr, evlRes);
        } else if (expr instanceof SuperExpr superExpr) {
            return new SuperExpressionHandler(superExpr);
        } else if (expr instanceof MethodReferenceExpr methodReferenceExpr) {
            return new MethodReferenceExpressionHandler(methodReferenceExpr);
        } else if (expr instanceof TypeExpr typeExpr) {
            return new TypeExpressionHandler(typeExpr);
        } else if (expr instanceof LambdaExpr lambdaExpr) {
            return new LambdaExpressionHandler(lambdaExpr);
        } else if (expr instanceof ConditionalExpr conditionalExpr) {
            return new ConditionalExpressionHandler(conditionalExpr, evlRes);
        } else if (expr instanceof ObjectCreationExpr objectCreationExpr) {
            return new ObjectCreationExpressionHandler(objectCreationExpr);
        } else if (expr instanceof BooleanLiteralExpr booleanLiteralExpr) {
            return new BooleanLiteralExpressionHandler(booleanLiteralExpr);
        } else if (expr instanceof SwitchExpr switchExpr) {
            return new SwitchExpressionHandler(switchExpr);
        } else if (expr instanceof ClassExpr classExpr) {
            return new ClassExpressionHandler(classExpr);
        } else if (expr instanceof final AssignExpr assignExpr) {
            return new AssignExpressionHandler(assignExpr);
        } else if (expr instanceof final CastExpr castExpr) {
            return new CastExpressionHandler(castExpr);
        } else {
            // Any expression type not listed lands here. A null expr also lands here, because
            // instanceof is false for null, so a missing node yields the default handler rather
            // than an exception.
            return new DefaultExpressionHandler();
        }
    }
}
