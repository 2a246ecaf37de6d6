/*
 * Copies an import declaration as a new node under the given parent, keeping its name, static flag
 * and wildcard flag; the branch list, metadata and method creator are not used.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ImportDeclarationHandler extends AbstractExpressionHandler {

    private final ImportDeclaration importDeclaration;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // A fresh node is built from a cloned name so the source import keeps its own tree;
        // `import static java.util.Map.*;` is copied as both static and wildcard.
        ImportDeclaration importDecl = new ImportDeclaration(
            importDeclaration.getName().clone(),
            importDeclaration.isStatic(),
            importDeclaration.isAsterisk()
        );
        importDecl.setParentNode(parentNode);

        return List.of(importDecl);
    }
}
