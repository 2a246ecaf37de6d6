/*
 * Rebuilds an instanceof expression as a fresh node under the given parent, leaving the original
 * untouched. The tested expression is cloned when the factory picks a DefaultExpressionHandler for
 * it. Otherwise it goes through its own handler, and any statements that handler emits come before
 * the rebuilt expression in the returned list. A type-pattern variable is registered as a
 * parameter on the method creator. When the caller has flagged the expression as used in a
 * condition, the list is handed to ExpressionHandlerUtil.addAssertStatement, and isAsserted and
 * evaluatedAs record what happened.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.InstanceOfExpr;
import com.github.javaparser.ast.expr.TypePatternExpr;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class InstanceOfExprHandler extends AbstractExpressionHandler {

    private final InstanceOfExpr instanceOfExpr;
    /**
     * Set by the caller before handleExpression. It decides whether an assert is attempted.
     */
    @Setter
    private boolean isUsedInCondition;
    @Getter
    private boolean evaluatedAs;
    /**
     * Becomes true as soon as an assert is attempted, even if addAssertStatement then returns
     * false, and is never reset.
     */
    @Getter
    private boolean isAsserted;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        List<Node> statementList = new ArrayList<>();
        InstanceOfExpr instanceOfExpr1 = new InstanceOfExpr();
        instanceOfExpr1.setType(instanceOfExpr.getType().clone());
        instanceOfExpr1.setParentNode(parentNode);
        ExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(instanceOfExpr.getExpression());
        // A DefaultExpressionHandler means the operand needs no rewriting, so a clone is enough.
        if (exprHandler instanceof DefaultExpressionHandler) {
            instanceOfExpr1.setExpression(instanceOfExpr.getExpression().clone());
        } else {
            exprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator)
                    .forEach(node ->
                    {
                        if (node instanceof Statement stmt) {
                            statementList.add(stmt);
                        } else if (node instanceof Expression expr) {
                            // If the handler yields several expressions, each overwrites the
                            // previous one, so only the last is kept.
                            instanceOfExpr1.setExpression(expr);
                        }
                    });
        }
        instanceOfExpr.getPattern().ifPresent(pattern -> {
            if (pattern instanceof TypePatternExpr typePattern) {
                // When the pattern's type text is empty, the parameter is registered with type
                // "UNKNOWN" instead.
                llmMethodCreator.addParameter(typePattern.getNameAsString(), pattern.getTypeAsString().isEmpty() ? "UNKNOWN" : pattern.getTypeAsString());
            }
            instanceOfExpr1.setPattern(pattern.clone());
        });
        // Added after any statements from the operand's handler, so the rebuilt instanceof is
        // always the last element.
        statementList.add(instanceOfExpr1);
        if (isUsedInCondition) {
            // make assert expr
            isAsserted = true;
            if (ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata, parentNode, statementList, instanceOfExpr)) {
                // Reads the branch entry just before the current index. For example, index 3 reads
                // entry 2, because a successful addAssertStatement moves the index past the entry
                // it used.
                evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex() - 1).isEvaluatedAs();
            }
        }
        return statementList;
    }
}
