/*
 * Rebuilds a method call node. Arguments go through the inherited handleExpressionsForArgument.
 * For names that PreconditionsExpressionCreatorUtil reports as throwing, statements are collected
 * into a discarded list, and the first argument's result marks the call as a throw. Calls with no
 * scope or a this scope go to evaluatedInternalMethod, with argument types looked up on the method
 * creator. The call name is then replaced by the processed name and the scope is rebuilt. Inside a
 * condition, evaluatedAs is read from the branch list, and an assert may be added when the call
 * resolves to primitive boolean. Emitted statements come first and the rebuilt call is last.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.AbstractMethodUtil;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.smt.z3.expression.PreconditionsExpressionCreatorUtil;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.resolution.types.ResolvedType;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@EqualsAndHashCode(callSuper = false)
public class MethodCallExprHandler extends AbstractMethodUseExpr {

    private final MethodCallExpr methodCallExpr;
    /**
     * Set by the caller before handleExpression. It enables the condition and assert path.
     */
    @Setter
    private boolean isUsedInCondition;
    /**
     * Never reset, so once an assert is attempted, later calls on this instance skip assertion.
     */
    @Getter
    private boolean isAsserted;
    @Getter
    private boolean evaluatedAs;

    public MethodCallExprHandler(MethodCallExpr methodCallExpr) {
        this.methodCallExpr = methodCallExpr;
    }

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata,
                                       Node parentNode, LLMMethodCreator llmMethodCreator) {
        List<Node> statementList = new ArrayList<>();
        MethodCallExpr methodCallExpr1 = new MethodCallExpr();
        methodCallExpr1.setParentNode(parentNode);
        methodCallExpr1.setName(methodCallExpr.getName().clone());
        // Becomes true only when the method counts as throwing and its first argument's handling
        // returns true. It is OR-ed into isThrowStatement at the end.
        var isExceptionThrownInsideMethod = false;
        if (PreconditionsExpressionCreatorUtil.isMethodThrowsException(methodCallExpr.getNameAsString())) {
            isExceptionThrownInsideMethod =
                    addArgumentsForExceptionMethods(branchExpressionList, expressionMetadata, llmMethodCreator,
                            methodCallExpr1, new ArrayList<>(), parentNode);
        } else {
            addArguments(branchExpressionList, expressionMetadata, llmMethodCreator, methodCallExpr1, statementList, parentNode);
        }
        // Types are looked up by each argument's source text; for example, the argument x gives
        // the type the creator holds for "x".
        List<String> parameterTypeList = methodCallExpr.getArguments().stream().map(arg -> llmMethodCreator.getParameterType(arg.toString())).toList();
        // Only unqualified calls or calls on this are treated as internal to the class being
        // processed.
        if (methodCallExpr.getScope().isEmpty() || methodCallExpr.getScope().map(Expression::isThisExpr).orElse(false)) {
            evaluatedInternalMethod(branchExpressionList, expressionMetadata, llmMethodCreator, parentNode,
                    parameterTypeList, methodCallExpr.getNameAsString());
        }
        // The identifier becomes what AbstractMethodUtil.getProcessedMethodName returns for the
        // declaration the creator finds by name and argument types.
        methodCallExpr1.getName()
                .setIdentifier(AbstractMethodUtil.getProcessedMethodName(llmMethodCreator, llmMethodCreator.getMethodDecl(methodCallExpr.getNameAsString(), parameterTypeList), methodCallExpr.getNameAsString()));
        // When the original has no scope, getScope receives null.
        methodCallExpr1.setScope(getScope(branchExpressionList, expressionMetadata, llmMethodCreator, methodCallExpr.getScope().orElse(null), statementList, parentNode));
        // Guards the list read: index 4 needs at least 5 entries. The value read here may later be
        // replaced by the entry at index minus one when an assert succeeds.
        if (isUsedInCondition && !isAsserted && expressionMetadata.getExpressionIndex() < branchExpressionList.size()) {
            evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();
            addAssertionForResolveType(branchExpressionList, expressionMetadata, parentNode, statementList);
        }
        // The bitwise OR keeps a throw flag set earlier, for instance by an argument handler.
        isThrowStatement |= isExceptionThrownInsideMethod;
        statementList.add(methodCallExpr1);
        return statementList;
    }

    /**
     * Only a primitive boolean return type gets an assert. A boxed Boolean or an unresolved type
     * (null) does not.
     */
    private void addAssertionForResolveType(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, List<Node> statementList) {
        var type = getResolvedType(methodCallExpr);
        if (!isAsserted && type != null && type.isPrimitive() && type.asPrimitive().isBoolean()) {
            // make assert expr
            isAsserted = true;
            if (ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata, parentNode, statementList, methodCallExpr)) {
                evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex() - 1).isEvaluatedAs();
            }
        }
    }

    /**
     * Tries resolution at most twice, logging each failure, and returns null if both attempts
     * throw. Callers must handle null.
     */
    private ResolvedType getResolvedType(Expression expr) {
        var retryCount = 0;
        while (retryCount < 2) {
            try {
                return expr.calculateResolvedType();
            } catch (Exception ex) {
                log.warn("Exception while calling calculateResolvedType: ", ex);
                retryCount++;
            }
        }
        return null;
    }

    private void addArguments(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata,
                              LLMMethodCreator llmMethodCreator,
                              MethodCallExpr currentExpression,
                              List<Node> statementList, Node parentNode) {
        NodeList<Expression> arguments = new NodeList<>();
        methodCallExpr.getArguments().forEach(arg ->
                handleExpressionsForArgument(branchExpressionList, expressionMetadata, llmMethodCreator, currentExpression, statementList, parentNode, arg, arguments));
        currentExpression.setArguments(arguments);
    }

    /**
     * Handles every argument in order but returns only the first one's result. With no arguments
     * it returns false.
     */
    private boolean addArgumentsForExceptionMethods(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata,
                                                    LLMMethodCreator llmMethodCreator, MethodCallExpr currentExpression,
                                                    List<Node> statementList, Node parentNode) {
        NodeList<Expression> currentExprArguments = new NodeList<>();
        NodeList<Expression> arguments = methodCallExpr.getArguments();
        boolean isFirstParameterEvaluatedAsFalse = false;
        for (int i = 0; i < arguments.size(); i++) {
            if (i == 0) {
                // only the first argument's result is returned
                isFirstParameterEvaluatedAsFalse = handleExpressionsForArgument(branchExpressionList, expressionMetadata,
                        llmMethodCreator, currentExpression, statementList, parentNode, arguments.get(i), currentExprArguments);
            } else {
                handleExpressionsForArgument(branchExpressionList, expressionMetadata,
                        llmMethodCreator, currentExpression, statementList, parentNode, arguments.get(i), currentExprArguments);
            }
        }
        currentExpression.setArguments(currentExprArguments);
        return isFirstParameterEvaluatedAsFalse;
    }

}
