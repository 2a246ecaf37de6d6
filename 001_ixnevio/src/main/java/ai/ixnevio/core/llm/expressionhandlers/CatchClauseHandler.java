/*
 * Rebuilds a catch clause around a cloned parameter and a body produced by the block's own
 * handler. The parameter is added to the method creator's current parameter list before the body
 * is handled and removed right after, so it is present only while the body is generated. Jump
 * flags from the body are passed up to the caller.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;

import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class CatchClauseHandler extends AbstractExpressionHandler {
   private final CatchClause catchClause;

   public CatchClauseHandler(CatchClause catchClause) {
      this.catchClause = catchClause;
   }

   @Override
   public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                      ExpressionMetadata expressionMetadata, Node parentNode,
                                      LLMMethodCreator llmMethodCreator) {
      CatchClause catchClause1 = new CatchClause();
      catchClause1.setParentNode(parentNode);
      Parameter parameter = catchClause.getParameter();
      catchClause1.setParameter(parameter.clone());
      // Must come before the body is handled; removeParameter below undoes it once the body is
      // done.
      ExpressionHandlerUtil.addParameter(llmMethodCreator, parameter);
      AbstractExpressionHandler exprHandler =
            ExpressionHandlerFactory.getExpressionHandler(catchClause.getBody());
      exprHandler.handleExpression(branchExpressionList, expressionMetadata, catchClause1,
                                   llmMethodCreator).forEach(node -> {
            // Only a BlockStmt result becomes the body; any other node returned is ignored.
            if (node instanceof BlockStmt blockStmt) {
               catchClause1.setBody(blockStmt);
            }
         });
      ExpressionHandlerUtil.removeParameter(llmMethodCreator, parameter);
      // Passes a break inside the body on to the enclosing handler, for example a
      // BlockStmtHandler, which then stops handling further statements.
      updateJumpFlags(exprHandler);
      return List.of(catchClause1);
   }
}
