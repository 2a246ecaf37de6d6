/*
 * Rebuilds only the method whose signature matches the one in the rewrite context. Every child of
 * the source method goes to its own handler with the new declaration as its parent. The returned
 * nodes are sorted by node type into return type, body, modifiers, name and parameters.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.JavaParserUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.Type;

import java.util.List;
import java.util.Objects;

public class MethodDeclarationHandler implements ExpressionHandler {
    private final MethodDeclaration methodDecl;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        // Any method with a different signature yields an empty list, so the caller gets nothing
        // for it.
        if (!Objects.equals(unitRewriteContext.getSignature(), JavaParserUtil.methodSignature(methodDecl))) {
            return List.of();
        }

        MethodDeclaration methodDeclaration = new MethodDeclaration();
        methodDeclaration.setParentNode(parent);
        NodeList<Modifier> modifiers = new NodeList<>();

        // Children are walked in getChildNodes order, so parameters are added in that order. A
        // returned node of any type not checked below is dropped.
        methodDecl.getChildNodes().forEach(node -> {
            ExpressionHandlerFactory.createHandler(node).handleExpression(branchExpressions, expressionMetadata, methodDeclaration, unitRewriteContext)
                    .forEach(childNode -> {
                        if (childNode instanceof Type type) {
                            methodDeclaration.setType(type);
                        }
                        if (childNode instanceof BlockStmt blockStmt) {
                            methodDeclaration.setBody(blockStmt);
                        }
                        if (childNode instanceof Modifier modifier) {
                            modifiers.add(modifier);
                        }
                        if (childNode instanceof SimpleName simpleName) {
                            // setName, setType and setBody each replace the previous value, so if
                            // several nodes of one kind come back, the last one wins.
                            methodDeclaration.setName(simpleName);
                        }
                        if (childNode instanceof Parameter parameter) {
                            methodDeclaration.addParameter(parameter);
                        }
                    });
        });
        // The modifiers are set once, after all children are handled, because they arrive one at a
        // time across separate handler calls.
        methodDeclaration.setModifiers(modifiers);
        return List.of(methodDeclaration);
    }

    public MethodDeclarationHandler(final MethodDeclaration methodDecl) {
        this.methodDecl = methodDecl;
    }
}
