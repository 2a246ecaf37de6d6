/*
 * Rebuilds a method parameter from a cloned type, a cloned name and the varargs flag. When the
 * rewrite context flags the parameter's name, the parameter's type name is registered with the
 * context. No branch entry is consumed.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.Parameter;

import java.util.List;

public class ParameterHandler implements ExpressionHandler {
    private final Parameter parameterDecl;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        // Only the type, the name and the varargs flag are carried over. Annotations and modifiers
        // on the source parameter are not copied.
        Parameter parameter1 = new Parameter(parameterDecl.getType().clone(), parameterDecl.getName().clone());
        parameter1.setVarArgs(parameterDecl.isVarArgs());
        parameter1.setParentNode(parent);
        // records the parameter's type name when the context flags this parameter
        if (unitRewriteContext.isEnumParameter(parameter1.getNameAsString())) {
            unitRewriteContext.addName(parameter1.getTypeAsString());
        }
        return List.of(parameter1);
    }

    public ParameterHandler(final Parameter parameterDecl) {
        this.parameterDecl = parameterDecl;
    }
}
