/*
 * Copies a package declaration for generated code. Only the name is cloned into the new
 * declaration, so annotations on the source are not carried over. The copy is attached to the
 * given parent and returned as the only element.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class PackageDeclarationHandler extends AbstractExpressionHandler {

  private final PackageDeclaration packageDeclaration;

  @Override
  public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
    final PackageDeclaration pkgDecl = new PackageDeclaration(packageDeclaration.getName().clone());
    pkgDecl.setParentNode(parentNode);
    return List.of(pkgDecl);
  }

}
