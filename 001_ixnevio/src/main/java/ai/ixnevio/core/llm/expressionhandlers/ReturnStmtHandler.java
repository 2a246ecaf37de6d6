/*
 * Rebuilds a return statement for generated code and marks the handler as having produced a
 * return. A return value that only gets the default handler is cloned. Otherwise it is handled as
 * a condition, and statements from its handler are placed ahead of the new return.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ReturnStmtHandler extends AbstractExpressionHandler {

  private final ReturnStmt returnStmt;

  @Override
  public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {

    var rtrnStmt = new ReturnStmt();
    rtrnStmt.setParentNode(parentNode);

    final List<Node> statementList = new ArrayList<>();

    returnStmt.getExpression().ifPresent(exp->{
      AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(exp);
      if(expressionHandler instanceof DefaultExpressionHandler) {
        rtrnStmt.setExpression(returnStmt.getExpression().get().clone());
      }else {
        // Set before handling, since a handler such as NameExprHandler reads its condition flag
        // inside handleExpression.
        ExpressionHandlerUtil.setUsedInCondition(expressionHandler, true);
        expressionHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator).forEach(node -> {
          // Each expression result replaces the previous one, so the last expression becomes the
          // returned value.
          if (node instanceof Expression expr)
            rtrnStmt.setExpression(expr);
          if (node instanceof Statement statement)
            statementList.add(statement);
        });
        updateJumpFlags(expressionHandler);
      }
    });

    // Set on every call, including a bare return; the return itself is always the last entry in
    // the list.
    isReturnStatement = true;
    statementList.add(rtrnStmt);

    return statementList;
  }

}
