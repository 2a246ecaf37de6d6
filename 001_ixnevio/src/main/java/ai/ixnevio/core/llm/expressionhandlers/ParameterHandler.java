/*
 * Copies a method parameter into generated code and records it with the method creator. The type,
 * name and varargs flag are copied; modifiers and annotations are not.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.Parameter;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ParameterHandler extends AbstractExpressionHandler {

  private final Parameter parameter;

  @Override
  public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {

    final Parameter param = new Parameter(parameter.getType().clone(), parameter.getName().clone());
    param.setVarArgs(parameter.isVarArgs());
    param.setParentNode(parentNode);

    // The enum check uses the parameter name, while the type name is what gets registered, e.g.
    // Color c registers Color.
    if(llmMethodCreator.isEnumParameter(param.getNameAsString()))
      llmMethodCreator.addEnum(param.getTypeAsString());

    // Registers the source parameter, not the copy.
    ExpressionHandlerUtil.addParameter(llmMethodCreator, parameter);

    return List.of(param);
  }

}
