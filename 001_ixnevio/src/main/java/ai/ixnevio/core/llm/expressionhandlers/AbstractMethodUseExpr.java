/*
 * Shared helpers for handlers of expressions that use methods: rewriting a call's scope, rewriting
 * each argument, and generating a declaration for a method resolved by llmMethodCreator. Each
 * helper looks up a handler through ExpressionHandlerFactory. A DefaultExpressionHandler means the
 * node is copied by clone. Otherwise the handler's output is split: expressions become the
 * rewritten value, and statements are parented to parentNode and appended to the caller's
 * statementList in the order produced.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.Statement;

import java.util.List;

public abstract class AbstractMethodUseExpr extends AbstractExpressionHandler {

    protected Expression getScope(List<BranchExpression> branchExpressionList,
                                  ExpressionMetadata expressionMetadata,
                                  LLMMethodCreator llmMethodCreator,
                                  Expression currentScope,
                                  List<Node> statementList,
                                  Node parentNode) {
        AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(currentScope);
        // When the factory yields the default handler, the scope is copied unchanged, and a null
        // scope gives null.
        if (expressionHandler instanceof DefaultExpressionHandler) {
            if (currentScope != null) {
                return currentScope.clone();
            }
            return null;
        }
        Expression expression = null;
        List<Node> nodeList = expressionHandler.handleExpression(branchExpressionList,
                expressionMetadata, parentNode, llmMethodCreator);
        // If several expressions come back, the last one wins, and it is detached from its old
        // parent so it can be attached elsewhere. If none come back, the method returns null even
        // though statements may have been collected.
        for (Node node : nodeList) {
            if (node instanceof Expression expr) {
                expr.setParentNode(null);
                expression = expr;
            } else if (node instanceof Statement stmt) {
                stmt.setParentNode(parentNode);
                statementList.add(stmt);
            }
        }
        return expression;
    }

    protected void evaluatedInternalMethod(List<BranchExpression> branchExpressionList,
                                           ExpressionMetadata expressionMetadata,
                                           LLMMethodCreator llmMethodCreator,
                                           Node parentNode,
                                           List<String> parameterTypeList,
                                           String methodName) {
        // Work happens only when llmMethodCreator resolves the name and parameter types to a
        // declaration and parentNode has an enclosing class; otherwise nothing is added.
        MethodDeclaration methodDeclaration = llmMethodCreator.getMethodDecl(methodName, parameterTypeList);
        if (methodDeclaration != null) {
            TypeDeclaration<?> classNode = ExpressionHandlerUtil.findClassNode(parentNode);
            if (classNode != null) {
                // The declaration's handler runs with the class as its parent. Only
                // MethodDeclaration results are added as class members, and any other nodes it
                // returns are dropped.
                ExpressionHandlerFactory.getExpressionHandler(methodDeclaration)
                        .handleExpression(branchExpressionList, expressionMetadata, classNode, llmMethodCreator)
                        .forEach(node -> {
                            if (node instanceof MethodDeclaration memberDeclaration) {
                                classNode.addMember(memberDeclaration);
                            }
                        });
            }
        }
    }

    protected static boolean handleExpressionsForArgument(List<BranchExpression> branchExpressionList,
                                                          ExpressionMetadata expressionMetadata,
                                                          LLMMethodCreator llmMethodCreator,
                                                          Node currentExpression,
                                                          List<Node> statementList,
                                                          Node parentNode,
                                                          Expression arg,
                                                          NodeList<Expression> arguments) {
        // For the default handler, a clone of arg is appended to arguments. Otherwise every
        // returned expression is appended in order, so one argument can add several entries. The
        // handler gets currentExpression as its parent, while statements are reparented to
        // parentNode.
        AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(arg);
        if (exprHandler instanceof DefaultExpressionHandler) {
            arguments.add(arg.clone());
        } else {
            exprHandler.handleExpression(branchExpressionList, expressionMetadata,
                            currentExpression, llmMethodCreator)
                    .forEach(node -> {
                        if (node instanceof Expression expr) {
                            arguments.add(expr);
                        } else if (node instanceof Statement stmt) {
                            stmt.setParentNode(parentNode);
                            statementList.add(stmt);
                        }
                    });
        }
        // Returns true when a binary, enclosed, name, conditional or method call handler reports
        // isEvaluatedAs false. Any other handler type, including the default one, gives false.
        if (exprHandler instanceof BinaryExprHandler binaryExprHandler) {
            return !binaryExprHandler.isEvaluatedAs();
        } else if (exprHandler instanceof EnclosedExprHandler enclosedExprHandler) {
            return !enclosedExprHandler.isEvaluatedAs();
        } else if (exprHandler instanceof NameExprHandler nameExprHandler) {
            return !nameExprHandler.isEvaluatedAs();
        } else if (exprHandler instanceof ConditionalExprHandler conditionalExprHandler) {
            return !conditionalExprHandler.isEvaluatedAs();
        } else if (exprHandler instanceof MethodCallExprHandler methodCallExprHandler) {
            return !methodCallExprHandler.isEvaluatedAs();
        }
        return false;
    }
}
