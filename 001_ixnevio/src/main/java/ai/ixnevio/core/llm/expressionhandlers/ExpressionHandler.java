/*
 * Contract shared by the handlers: each turns its node into new nodes attached to the given parent
 * and returns them for the caller to merge.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;

import java.util.List;

public interface ExpressionHandler {
    List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmParentMethodCreator);
}
