/*
 * Rebuilds a this(...) or super(...) call at the start of a constructor. The call is cloned,
 * reparented and placed first in the result, and then AbstractMethodUseExpr rebuilds its arguments
 * one by one, given the same result list. For a this(...) call, the target constructor is looked
 * up on the method creator by argument types, rebuilt with its own handler, and its output is
 * added to the enclosing class. super(...) calls skip that step.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ExplicitConstructorInvocationStmtHandler extends AbstractExpressionHandler {

  private final ExplicitConstructorInvocationStmt explicitConstructorInvocationStmt;

  @Override
  public List<Node> handleExpression(
      List<BranchExpression> branchExpressionList,
      ExpressionMetadata expressionMetadata,
      Node parentNode,
      LLMMethodCreator llmMethodCreator) {
    List<Node> statementList = new ArrayList<>();
    ExplicitConstructorInvocationStmt stmt = explicitConstructorInvocationStmt.clone();
    stmt.setParentNode(parentNode);
    // Added before argument handling so the call stays first, ahead of any nodes that argument
    // handling puts into the same list.
    statementList.add(stmt);
    addArguments(
        branchExpressionList, expressionMetadata, llmMethodCreator, stmt, statementList, parentNode);
    // Types come from the source text of the original arguments, not the rebuilt ones; for this(a,
    // 5), the method creator is asked about "a" and "5".
    List<String> parameterTypeList =
        explicitConstructorInvocationStmt.getArguments().stream()
            .map(arg -> llmMethodCreator.getParameterType(arg.toString()))
            .toList();
    if (explicitConstructorInvocationStmt.isThis()) {
      ConstructorDeclaration constructorDeclaration =
          llmMethodCreator.getConstructorDecl(parameterTypeList);
      ClassOrInterfaceDeclaration classDeclarationNode = getClassDeclarationNode(parentNode);
      // If no matching constructor is known, or the enclosing type is not a class or interface,
      // only the call and its argument nodes are returned.
      if (constructorDeclaration == null || classDeclarationNode == null) {
        return statementList;
      }
      AbstractExpressionHandler consHandler =
          ExpressionHandlerFactory.getExpressionHandler(constructorDeclaration);
      // The rebuilt members go straight onto the class node as a side effect. The returned list
      // still holds only the call and its argument nodes.
      handleInternalConstructorExpression(
          expressionMetadata,
          llmMethodCreator,
          consHandler,
          classDeclarationNode,
          branchExpressionList);
    }
    return statementList;
  }

  private void addArguments(
      List<BranchExpression> branchExpressionList,
      ExpressionMetadata expressionMetadata,
      LLMMethodCreator llmMethodCreator,
      ExplicitConstructorInvocationStmt currentExpression,
      List<Node> statementList,
      Node parentNode) {
    // A fresh list collects the rebuilt arguments; setArguments then replaces the arguments that
    // came with the clone.
    NodeList<Expression> arguments = new NodeList<>();
    explicitConstructorInvocationStmt
        .getArguments()
        .forEach(
            arg ->
                AbstractMethodUseExpr.handleExpressionsForArgument(
                    branchExpressionList,
                    expressionMetadata,
                    llmMethodCreator,
                    currentExpression,
                    statementList,
                    parentNode,
                    arg,
                    arguments));
    currentExpression.setArguments(arguments);
  }

  /**
   * Returns null when the nearest type found is not a ClassOrInterfaceDeclaration, for instance an
   * enum, or when none is found.
   */
  private static ClassOrInterfaceDeclaration getClassDeclarationNode(final Node parentNode) {
    TypeDeclaration<?> classNode = ExpressionHandlerUtil.findClassNode(parentNode);
    if (classNode instanceof ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
      return classOrInterfaceDeclaration;
    }
    return null;
  }

  private static void handleInternalConstructorExpression(
      ExpressionMetadata expressionMetadata,
      LLMMethodCreator llmMethodCreator,
      AbstractExpressionHandler consHandler,
      ClassOrInterfaceDeclaration classDeclarationNode,
      List<BranchExpression> branchExpressionList) {
    // The class node is the parent, so the constructor handler builds directly for that class.
    // Only methods, constructors, a name and nested enums are kept, and a returned SimpleName
    // renames the class.
    List<Node> expression =
        consHandler.handleExpression(
            branchExpressionList, expressionMetadata, classDeclarationNode, llmMethodCreator);
    expression.forEach(
        exp -> {
          if (exp instanceof MethodDeclaration methodDeclaration) {
            classDeclarationNode.addMember(methodDeclaration);
          }
          if (exp instanceof ConstructorDeclaration consDeclaration) {
            classDeclarationNode.addMember(consDeclaration);
          }
          if (exp instanceof SimpleName simpleName) {
            classDeclarationNode.setName(simpleName);
          }
          if (exp instanceof EnumDeclaration enumDeclaration) {
            classDeclarationNode.addMember(enumDeclaration);
          }
        });
  }
}
