/*
 * Renders a method call as a name fragment. There are three paths: a call whose name renders as
 * "ForEach" becomes an emptiness check on its scope, a call containing ".stream()" is concatenated
 * and gets an "IsEmpty" suffix when the result is positive, and any other call concatenates its
 * children with "Not" after the first one when the result is negated.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.common.util.ExpressionHandlerUtil;

import com.github.javaparser.ast.expr.MethodCallExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class MethodCallExpressionHandler implements ExpressionHandler {

    private final MethodCallExpr methodCallExpr;
    private final boolean evaluationResult;
    
    @Override
    public String getNamedExpression() {

        if(ExpressionHandlerUtil.evaluateNode(methodCallExpr.getName()).equals("ForEach")){
            return forEachNamedExpression();
        }
        StringBuilder expression = new StringBuilder();
        // This is a plain text search over the whole printed call, so ".stream()" anywhere in the
        // scope or the arguments marks the call as a stream. A stream call rendered with false
        // gets neither "Not" nor a suffix.
        boolean isStream = methodCallExpr.toString().contains(".stream()");
        // for non-stream calls, "Not" is inserted only once, right after the first child
        boolean[] addedEvaluation = {false};
        methodCallExpr.getChildNodes().forEach( node -> {
            expression.append(ExpressionHandlerUtil.evaluateNode(node));
            if(!isStream && !addedEvaluation[0] && !evaluationResult){
                expression.append("Not");
                addedEvaluation[0] = true;
            }
        });
        if(isStream && evaluationResult){
            expression.append("IsEmpty");
        }
        return expression.toString();
    }

    private String forEachNamedExpression() {

        StringBuilder expression = new StringBuilder();
        // Without a scope, only the suffix is returned. With scope "list" and a true result, the
        // output is "listIsNotEmpty".
        methodCallExpr.getScope().ifPresent(scope -> {
            expression.append(ExpressionHandlerUtil.evaluateNode(scope));
        });
        if(!evaluationResult){
            expression.append("IsEmpty");
        } else{
            expression.append("IsNotEmpty");
        }
        return expression.toString();
    }
}
