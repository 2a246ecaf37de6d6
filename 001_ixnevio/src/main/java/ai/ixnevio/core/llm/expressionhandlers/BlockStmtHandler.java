/*
 * Rebuilds a block statement by running each child node through the handler the factory picks and
 * adding the Statement nodes they return to a fresh BlockStmt, which also serves as their parent.
 * Handling stops after a child whose handler sets a jump flag, so statements after a break are
 * left out.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class BlockStmtHandler extends AbstractExpressionHandler {
   private final BlockStmt blockStmt;

   public BlockStmtHandler(BlockStmt blockStmt) {
      this.blockStmt = blockStmt;
   }

   @Override
   public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                      ExpressionMetadata expressionMetadata,
                                      Node parentNode, LLMMethodCreator llmMethodCreator) {
      BlockStmt blkStmt = new BlockStmt();
      blkStmt.setParentNode(parentNode);
      // Saved so that entries added to the current method's parameter list while the children are
      // handled are dropped at the end, scoping them to this block.
      int parameterSize = llmMethodCreator.getParameterListSizeOfCurrentMethod();
      for (Node node : blockStmt.getChildNodes()) {
         AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(node);
         // Only Statement results are kept; any expression a child returns is discarded.
         List<Node> expression = exprHandler.handleExpression(branchExpressionList, expressionMetadata, blkStmt,llmMethodCreator);
         expression.forEach(exp -> {
            if (exp instanceof Statement statement) {
               blkStmt.addStatement(statement);
            }
         });
         // Copies the child's jump flags onto this handler, so an enclosing block or catch clause
         // also stops.
         updateJumpFlags(exprHandler);
         if(isJumpFlag()) {
            break;
         }
      }
      llmMethodCreator.trimParameterListToSizeForCurrentMethod(parameterSize);
      return List.of(blkStmt);
   }
}
