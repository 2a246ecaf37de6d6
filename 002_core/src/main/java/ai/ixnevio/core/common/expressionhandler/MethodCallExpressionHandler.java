/*
 * Names a method call. A call whose name evaluates to ForEach gets an emptiness name built from
 * its scope. Any other call joins the evaluated names of all its child nodes. A negative
 * non-stream call gets Not after its first child, and a positive call whose text contains
 * .stream() gets IsEmpty at the end.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.MethodCallExpr;

public class MethodCallExpressionHandler implements ExpressionHandler {
    private final MethodCallExpr methodCall;
    private final boolean positive;

    public MethodCallExpressionHandler(final MethodCallExpr methodCall, final boolean positive) {
        this.methodCall = methodCall;
        this.positive = positive;
    }

    @Override
    public String getNamedExpression() {
        if (ExpressionHandlerUtil.evaluateNode(methodCall.getName()).equals("ForEach")) {
            return forEachName();
        }

        var methodNameExpr = new StringBuilder();
        // This is a plain text match, so .stream() found anywhere in the call, including its scope
        // or arguments, triggers stream handling.
        var isStreamChecker = methodCall.toString().contains(".stream()");
        // A one-element array lets the lambda change the flag, because locals captured by a lambda
        // must be effectively final.
        var isBreakable = new boolean[]{false};
        methodCall.getChildNodes().forEach(node -> {
            methodNameExpr.append(ExpressionHandlerUtil.evaluateNode(node));
            if (!isStreamChecker) {
                // Not is inserted only once, directly after the first child node's name.
                if (!isBreakable[0]) {
                    if (!positive) {
                        methodNameExpr.append("Not");
                        isBreakable[0] = true;
                    }
                }
            }
        });
        // Stream calls never get Not: positive ones end in IsEmpty and negative ones get no
        // suffix.
        if (isStreamChecker && positive) {
            methodNameExpr.append("IsEmpty");
        }
        return methodNameExpr.toString();
    }

    private String forEachName() {
        var name = new StringBuilder();
        // A call without a scope yields only the suffix, IsEmpty or IsNotEmpty.
        methodCall.getScope().ifPresent(expr -> name.append(ExpressionHandlerUtil.evaluateNode(expr)));
        if (!positive) {
            name.append("IsEmpty");
        } else {
            name.append("IsNotEmpty");
        }
        return name.toString();
    }
}
