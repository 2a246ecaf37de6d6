/*
 * Copies a single modifier, such as public or final, unchanged into generated code: the clone is
 * attached to the given parent and returned as the only element of an immutable list, leaving the
 * source modifier untouched.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@EqualsAndHashCode(callSuper = false)
@Slf4j
@RequiredArgsConstructor
public class ModifierHandler extends AbstractExpressionHandler {

  private final Modifier modifier;

  @Override
  public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
    return List.of(modifier.clone().setParentNode(parentNode));
  }

}
