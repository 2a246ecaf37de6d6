/*
 * Copies a bare name reference into generated code. When the name is used as a condition, an
 * assert statement may be emitted ahead of the copy, and the outcome is recorded in isAsserted and
 * evaluatedAs for callers to read back.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.NameExpr;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class NameExprHandler extends AbstractExpressionHandler {

  private final NameExpr nameExpr;

  @Setter
  private boolean isUsedInCondition;

  @Getter
  private boolean isAsserted;

  @Getter
  private boolean evaluatedAs;

  @Override
  public List<Node> handleExpression(final List<BranchExpression> branchExpressionList, final ExpressionMetadata expressionMetadata, final Node parentNode, final LLMMethodCreator llmMethodCreator) {

    final List<Node> statementList = new ArrayList<>();

    // isAsserted is set even when no assert ends up being added. evaluatedAs is read from the
    // branch entry just before the current expression index, e.g. index 3 reads entry 2.
    if(isUsedInCondition) {
      isAsserted = true;
      if(ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata, parentNode, statementList, nameExpr))
        evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex() - 1).isEvaluatedAs();
    }

    statementList.add(nameExpr.clone());

    return statementList;
  }

}
