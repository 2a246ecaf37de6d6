/*
 * Copies an import declaration into a new declaration under the given parent, keeping its name,
 * its static flag and its asterisk flag. The branch data, the index and the context are ignored,
 * so imports pass through every rewrite unchanged.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;

import java.util.List;

public class ImportHandler implements ExpressionHandler {
    private final ImportDeclaration importDecl;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        // The name is cloned so that the new declaration shares no node with the source tree.
        ImportDeclaration importDeclaration = new ImportDeclaration(importDecl.getName().clone(), importDecl.isStatic(), importDecl.isAsterisk());
        importDeclaration.setParentNode(parent);
        return List.of(importDeclaration);
    }

    public ImportHandler(final ImportDeclaration importDecl) {
        this.importDecl = importDecl;
    }
}
