/*
 * Rebuilds a cast expression by cloning the target type and passing the operand to its own
 * handler. Any statements that handler emits come first in the returned list, and the new cast
 * comes last, so callers can take the final element as the expression.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class CastExprHandler extends AbstractExpressionHandler {
   private final CastExpr castExpr;

   @Override
   public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                      ExpressionMetadata expressionMetadata, Node parentNode,
                                      LLMMethodCreator llmMethodCreator) {
      CastExpr castExpr1 = new CastExpr();
      castExpr1.setParentNode(parentNode);
      castExpr1.setType(castExpr.getType().clone());
      List<Node> statementList = new ArrayList<>();
      AbstractExpressionHandler exprHandler =
            ExpressionHandlerFactory.getExpressionHandler(castExpr.getExpression());
      // An operand with the default handler is copied as is, without running any handler.
      if (exprHandler instanceof DefaultExpressionHandler) {
         castExpr1.setExpression(castExpr.getExpression().clone());
      } else {
         exprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode,
                                      llmMethodCreator).forEach(node -> {
            if (node instanceof Statement stmt) {
               statementList.add(stmt);
            } else if (node instanceof Expression expr) {
               // If the handler returns several expressions, the last one becomes the cast
               // operand.
               castExpr1.setExpression(expr);
            }
         });
      }
      statementList.add(castExpr1);
      return statementList;
   }
}
