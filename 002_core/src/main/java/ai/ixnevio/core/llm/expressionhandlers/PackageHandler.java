/*
 * Copies a package declaration's name into a new declaration under the given parent. No branch
 * entry is read or consumed, so the package line passes through every rewrite as it was.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;

import java.util.List;

public class PackageHandler implements ExpressionHandler {
    private final PackageDeclaration packageDecl;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        // Cloning the name keeps the source tree's node attached where it is.
        PackageDeclaration packageDeclaration = new PackageDeclaration(packageDecl.getName().clone());
        packageDeclaration.setParentNode(parent);
        return List.of(packageDeclaration);
    }

    public PackageHandler(final PackageDeclaration packageDecl) {
        this.packageDecl = packageDecl;
    }
}
