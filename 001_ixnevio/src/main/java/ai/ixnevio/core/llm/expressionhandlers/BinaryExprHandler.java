/*
 * Rebuilds a JavaParser binary expression for generated code, following the recorded branch
 * outcomes in branchExpressionList at the index held by ExpressionMetadata. Each operand goes to
 * the handler the factory picks. Statements that handler emits are collected in order, and the
 * last expression it returns becomes the operand. Its evaluatedAs and asserted results are then
 * read back through getters. Assert statements are added for operands not yet asserted, and the
 * right operand is skipped when the left one already decides the result. The returned list holds
 * the statements first and the rebuilt expression last.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.constants.ExpressionHandlerConstants;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@EqualsAndHashCode(callSuper = false)
public class BinaryExprHandler extends AbstractExpressionHandler {

   /**
    * Source node; its operands are rebuilt into a new BinaryExpr rather than edited in place.
    */
   private final BinaryExpr binaryExpr;
   /**
    * Outcome of this condition after handleExpression has run, read by an enclosing
    * BinaryExprHandler through isEvaluatedAs.
    */
   @Getter
   private boolean evaluatedAs;
   /**
    * Set once an assert statement covers this expression or one of its operands, so an enclosing
    * handler does not assert it again.
    */
   @Getter
   private boolean isAsserted;

   public BinaryExprHandler(BinaryExpr expr) {
      binaryExpr = expr;
   }

   @Override
   public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                      ExpressionMetadata expressionMetadata, Node parentNode,
                                      LLMMethodCreator llmMethodCreator) {
      BinaryExpr binaryExpr1 = new BinaryExpr();
      binaryExpr1.setOperator(binaryExpr.getOperator());
      List<Node> statementList = new ArrayList<>();
      // Past the last recorded branch there is no outcome to follow, so both operands are copied
      // unchanged and no asserts are added.
      if(expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
         binaryExpr1.setLeft(binaryExpr.getLeft().clone()).setRight(binaryExpr.getRight().clone());
         statementList.add(binaryExpr1);
         return statementList;
      }
      // Starting value, which getConditionEvaluation keeps for operators other than AND and OR.
      evaluatedAs
            = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();
      BinaryExprMetadata leftExprMetadata =
            handleExpression(binaryExpr.getLeft(), branchExpressionList, expressionMetadata,
                             parentNode, llmMethodCreator,
                             statementList);
      // With right passed as false, this yields left for OR and false for AND, which is the result
      // if the right operand ends up skipped.
      evaluatedAs = getConditionEvaluation(leftExprMetadata.expressionEvaluation(), false);
      // Operands handled by DefaultExpressionHandler come back unasserted, so a plain operand gets
      // its own assert when the operator is in BINARY_OPERATORS.
      if(!leftExprMetadata.isAsserted() && isBinaryOperator()) {
         isAsserted = true;
         ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata,
                                                  parentNode, statementList,
                                                  leftExprMetadata.expr());
      } else {
         isAsserted = leftExprMetadata.isAsserted();
      }
      // Stop after the left operand when the right one cannot change the outcome
      if((expressionMetadata.getExpressionIndex() >= branchExpressionList.size() && isBinaryOperator())
                 || (!evaluateRight() && !canImpactEvaluation(leftExprMetadata.expressionEvaluation()))) {
         // The index is checked again because the left operand was handled with the same metadata
         // object. Example: for OR with a left value of true, canImpactEvaluation returns false.
         // If OR is in BINARY_OPERATORS, evaluateRight is false too, so only the left expression
         // is returned, as Java short-circuiting would do.
         statementList.add(leftExprMetadata.expr());
         return statementList;
      }
      BinaryExprMetadata rightExprMetadata =
            handleExpression(binaryExpr.getRight(), branchExpressionList, expressionMetadata,
                             parentNode, llmMethodCreator,
                             statementList);
      // OR is true if either side is true; AND is true only if both sides are.
      evaluatedAs = getConditionEvaluation(leftExprMetadata.expressionEvaluation(),
                                           rightExprMetadata.expressionEvaluation());
      if(!rightExprMetadata.isAsserted() && isBinaryOperator()) {
         isAsserted = true;
         ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata,
                                                  parentNode, statementList,
                                                  rightExprMetadata.expr());
      }
      // Operators in BINARY_ASSERT_OPERATORS also assert the whole source expression, in addition
      // to any operand asserts added above.
      if(isAddAssertStatement()) {
         isAsserted = true;
         ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata,
                                               parentNode, statementList, binaryExpr);
      } else {
         // Otherwise the flag is asserted if either operand, or an operand assert added here,
         // already covers it.
         isAsserted = isAsserted || leftExprMetadata.isAsserted() || rightExprMetadata.isAsserted();
      }
      // The output uses the processed operands, so any rewriting done by the operand handlers
      // appears in the result.
      binaryExpr1.setLeft(leftExprMetadata.expr()).setRight(rightExprMetadata.expr());
      binaryExpr1.setParentNode(parentNode);
      statementList.add(binaryExpr1);
      return statementList;
   }
   /**
    * Runs one operand through its handler. Every Statement the handler emits is moved into
    * statementList, and the last Expression it returns is kept as the operand. If it returns no
    * expression, a clone of the source operand attached to parentNode is used instead.
    */
   private BinaryExprMetadata handleExpression(Expression expression,
                                        List<BranchExpression> branchExpressionList,
                                        ExpressionMetadata expressionMetadata,
                                        Node parentNode,
                                        LLMMethodCreator llmMethodCreator,
                                        List<Node> statementList) {
      Expression expr = null;
      boolean evaluatedAs = false;
      // Stays true for handler types not covered below, so no assert is added for such operands.
      boolean isAsserted = true;
      ExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(expression);
      ExpressionHandlerUtil.setUsedInCondition(exprHandler, true);
      // A name operand counts as used in a condition only when this operator is in
      // BINARY_OPERATORS, overriding the value set on the line above.
      if(exprHandler instanceof NameExprHandler nameExprHandler) {
         nameExprHandler.setUsedInCondition(isBinaryOperator());
      }
      List<Node> nodeList = exprHandler.handleExpression(branchExpressionList, expressionMetadata,
                                                         parentNode, llmMethodCreator);
      for (Node node : nodeList) {
         if (node instanceof Expression exp) {
            expr = exp;
         } else if (node instanceof Statement stmt) {
            statementList.add(stmt);
         } else {
            log.info("No handler found for node: " +
                    node.toString());
         }
      }
      if(expr == null) {
         expr = expression.clone();
         expr.setParentNode(parentNode);
      }

      if (exprHandler instanceof BinaryExprHandler binaryExprHandler) {
         evaluatedAs = binaryExprHandler.isEvaluatedAs();
         isAsserted = binaryExprHandler.isAsserted();
      } else if (exprHandler instanceof DefaultExpressionHandler) {
         // Default-handled operands carry no outcome of their own. Under BINARY_OPERATORS they
         // take the current branch entry's outcome, and they are always marked unasserted.
         if(isBinaryOperator()) {
            evaluatedAs =
                  branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();
         }
         isAsserted = false;
      } else if (exprHandler instanceof MethodCallExprHandler methodCallExprHandler) {
         evaluatedAs = methodCallExprHandler.isEvaluatedAs();
         isAsserted = methodCallExprHandler.isAsserted();
      } else if (exprHandler instanceof EnclosedExprHandler enclosedExprHandler) {
         evaluatedAs = enclosedExprHandler.isEvaluatedAs();
         isAsserted = enclosedExprHandler.isAssertedAs();
      } else if (exprHandler instanceof NameExprHandler nameExprHandler) {
         evaluatedAs = nameExprHandler.isEvaluatedAs();
         isAsserted = nameExprHandler.isAsserted();
      } else if (exprHandler instanceof InstanceOfExprHandler instanceOfExprHandler) {
         evaluatedAs = instanceOfExprHandler.isEvaluatedAs();
         isAsserted = instanceOfExprHandler.isAsserted();
      } else {
         // Any other handler takes the outcome of the entry just before the current index.
         if(isBinaryOperator()) {
            evaluatedAs =
                  branchExpressionList.get(expressionMetadata.getExpressionIndex() - 1).isEvaluatedAs();
         }
      }
      return new BinaryExprMetadata(expr, evaluatedAs, isAsserted);
   }

   private boolean getConditionEvaluation(boolean left, boolean right) {
      if(binaryExpr.getOperator().equals(BinaryExpr.Operator.OR)) {
         return left || right;
      }
      if(binaryExpr.getOperator().equals(BinaryExpr.Operator.AND)) {
         return left && right;
      }
      return evaluatedAs;
   }
   /**
    * Tells whether the right operand can still change the result. For OR that holds only while
    * left is false, for AND only while left is true, and for other operators it always holds.
    */
   private boolean canImpactEvaluation(boolean left) {
      if(binaryExpr.getOperator().equals(BinaryExpr.Operator.OR)) {
         return !left;
      }
      if(binaryExpr.getOperator().equals(BinaryExpr.Operator.AND)) {
         return left;
      }
      return true;
   }

   /**
    * Operators outside BINARY_OPERATORS always have their right operand handled.
    */
   private boolean evaluateRight() {
      return !isBinaryOperator();
   }

   private boolean isAddAssertStatement() {
      return ExpressionHandlerConstants.BINARY_ASSERT_OPERATORS.contains(binaryExpr.getOperator());
   }

   private boolean isBinaryOperator() {
      return ExpressionHandlerConstants.BINARY_OPERATORS.contains(binaryExpr.getOperator());
   }

   /**
    * Result for one operand: the rebuilt expression, its outcome and whether it is asserted.
    */
   private record BinaryExprMetadata(Expression expr, boolean expressionEvaluation,
                                     boolean isAsserted) {}
}
