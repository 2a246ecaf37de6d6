/*
 * Rebuilds a method reference such as this::check or Foo::bar as a fresh node for a generated
 * method. When the reference points at a method of the current class, it first hands that method
 * to the inherited internal-method evaluation. It then builds a copy: the scope comes from the
 * inherited getScope and the name from AbstractMethodUtil. Parameter types resolved by the symbol
 * solver drive both the evaluation and the method lookup.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.AbstractMethodUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithType;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserMethodDeclaration;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@EqualsAndHashCode(callSuper = false)
@Slf4j
@RequiredArgsConstructor
public class MethodReferenceExprHandler extends AbstractMethodUseExpr {

  private final MethodReferenceExpr methodReferenceExpr;

  @Override
  public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata,
                                     Node parentNode, LLMMethodCreator llmMethodCreator) {

    final List<Node> statementList = new ArrayList<>();

    // Only references with no scope or a this scope go through internal evaluation; other scopes
    // skip straight to building the copy.
    if(methodReferenceExpr.getScope() == null || methodReferenceExpr.getScope().isThisExpr()){
      evaluatedInternalMethod(branchExpressionList, expressionMetadata, llmMethodCreator, parentNode, getParameters(), methodReferenceExpr.getIdentifier());
    }

    MethodReferenceExpr methodReferenceExprClone = new MethodReferenceExpr();
    methodReferenceExprClone.setParentNode(parentNode);

    // getScope receives statementList, so any statement it adds lands ahead of the clone appended
    // below.
    methodReferenceExprClone.setScope(getScope(branchExpressionList, expressionMetadata, llmMethodCreator, methodReferenceExpr.getScope(), statementList, parentNode));

    methodReferenceExprClone.setIdentifier(AbstractMethodUtil.getProcessedMethodName(llmMethodCreator, llmMethodCreator.getMethodDecl(methodReferenceExpr.getIdentifier(), getParameters()), methodReferenceExpr.getIdentifier()));

    statementList.add(methodReferenceExprClone);

    return statementList;
  }

  /**
   * Resolves the reference and, for a declaration parsed from source, returns its parameter types
   * as written, e.g. f(int a, List<String> b) gives [int, List<String>]. Any other declaration
   * kind, or a resolution failure (logged as a warning), gives an empty list.
   */
  private List<String> getParameters(){
    try {
      if (!(methodReferenceExpr.resolve() instanceof JavaParserMethodDeclaration jpmd))
        return List.of();
      return jpmd.getWrappedNode().getParameters().stream().map(NodeWithType::getTypeAsString).toList();
    }catch (Exception ex){
      log.warn("Exception while getting parameters for method: ", ex);
    }
    return List.of();
  }

}
