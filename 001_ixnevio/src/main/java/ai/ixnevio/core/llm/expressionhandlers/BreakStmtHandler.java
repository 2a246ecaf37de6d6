/*
 * Copies a break statement into the generated code, attached to the given parent, and marks this
 * handler with the inherited isBreakStatement flag.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.BreakStmt;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class BreakStmtHandler extends AbstractExpressionHandler {
   private final BreakStmt breakStmt;

   @Override
   public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                      ExpressionMetadata expressionMetadata,
                                      Node parentNode, LLMMethodCreator llmMethodCreator) {
      BreakStmt brkStmt = breakStmt.clone();
      brkStmt.setParentNode(parentNode);
      // Enclosing handlers pick this up through updateJumpFlags and stop handling the statements
      // that follow the break.
      isBreakStatement = true;
      return List.of(brkStmt);
   }
}
