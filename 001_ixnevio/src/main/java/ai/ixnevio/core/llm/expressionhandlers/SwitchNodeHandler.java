/*
 * Rebuilds a switch statement or switch expression so that it keeps only the case chosen by the
 * current branch expression, a string of the form "switch(<selector>) = <label>" read at the index
 * held in ExpressionMetadata. handleExpression finds the matching entry and emits assert
 * statements about the selector. It then hands the entry's statements to the handlers from
 * ExpressionHandlerFactory, which share the same branch list and index. The returned list holds
 * the asserts first and the rebuilt switch last.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.common.exception.AbstractFormException;
import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.nodeTypes.SwitchNode;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class SwitchNodeHandler extends AbstractExpressionHandler {

    private final SwitchNode switchNode;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        // An index past the end of the branch list is an error, not an empty result.
        if (expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
            throw new AbstractFormException("Switch Node statement branch condition not found in the list");
        }

        var branchExpression = branchExpressionList.get(expressionMetadata.getExpressionIndex());
        // The case label is the whole text after "switch(<selector>) = ", so a label with spaces
        // stays whole
        int labelSeparatorIndex = branchExpression.getExpression().indexOf(") = ");
        // With no separator the whole text becomes the label; "switch(color) = RED" gives "RED".
        String branchExpressionLabel = labelSeparatorIndex == -1 ? branchExpression.getExpression()
                : branchExpression.getExpression().substring(labelSeparatorIndex + 4);
        List<Node> statementList = new ArrayList<>();
        var newSwitchNode = createAndGetSwitchNode(parentNode);
        newSwitchNode.setSelector(switchNode.getSelector().clone());
        // Entries are visited in source order, so for a "default" branch the asserts follow the
        // case order; with case RED, case GREEN and default, the branch "switch(color) = default"
        // yields color != RED and color != GREEN and keeps the default entry.
        switchNode.getEntries().forEach(entry -> {
            // A default entry has no labels, so it gets no assert; the index only moves past this
            // switch's branch before its statements are handled.
            if (Objects.equals(branchExpressionLabel, "default") && entry.getLabels().isEmpty()) {
                expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
                addSwitchEntry(newSwitchNode, entry, branchExpressionList, expressionMetadata, llmMethodCreator);
            }
            for (Expression label : entry.getLabels()) {
                // Labels are compared by printed text, so "RED" matches case RED but not case
                // Color.RED.
                if (Objects.equals(branchExpressionLabel, label.toString())) {
                    createAndAddAssertStatement(branchExpression.isEvaluatedAs(), label, parentNode, statementList);
                    // The index must move past this switch's branch before the entry's statements
                    // run, since they read the following branches.
                    expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
                    addSwitchEntry(newSwitchNode, entry, branchExpressionList, expressionMetadata, llmMethodCreator);
                    // Only the first matching label of an entry is used, so case A, B with branch
                    // A yields one assert.
                    break;
                } else if (Objects.equals(branchExpressionLabel, "default")) {
                    createAndAddAssertStatement(false, label, parentNode, statementList);
                }
            }
        });
        // Called after all entries so a break raised while handling the kept entry does not carry
        // past this switch.
        resetBreakFlag();
        statementList.add((Node) newSwitchNode);

        return statementList;
    }

    private SwitchNode createAndGetSwitchNode(Node parentNode) {
        SwitchNode newNode;
        // Keeps the kind of the original, so an expression stays an expression and a statement
        // stays a statement.
        if (switchNode instanceof SwitchExpr) {
            newNode = (SwitchNode) new SwitchExpr().setParentNode(parentNode);
        } else {
            newNode = (SwitchNode) new SwitchStmt().setParentNode(parentNode);
        }
        return newNode;
    }

    private void addSwitchEntry(SwitchNode switchNode, SwitchEntry entry, List<BranchExpression> branchExpressionList,
                                ExpressionMetadata expressionMetadata, LLMMethodCreator llmMethodCreator) {
        var switchEntry = new SwitchEntry();
        // Replaces all entries with this single one, so if more than one entry is added only the
        // last remains.
        switchNode.setEntries(new NodeList<>(switchEntry));

        entry.getStatements().forEach(stmt -> {
            var expressionHandler = ExpressionHandlerFactory.getExpressionHandler(stmt);
            expressionHandler.handleExpression(branchExpressionList, expressionMetadata, switchEntry, llmMethodCreator)
                    .forEach(node -> switchEntry.addStatement((Statement) node));
            updateJumpFlags(expressionHandler);
        });
    }

    private void createAndAddAssertStatement(boolean evaluatedAs, Expression label, Node parentNode,
                                             List<Node> statementList) {
        AssertStmt assertStmt;
        if (evaluatedAs) {
            assertStmt = new AssertStmt(new EnclosedExpr(
                    new BinaryExpr(
                            switchNode.getSelector().clone(),
                            label.clone(),
                            BinaryExpr.Operator.EQUALS
                    )
            ));
        } else {
            assertStmt = new AssertStmt(new EnclosedExpr(
                    new BinaryExpr(
                            switchNode.getSelector().clone(),
                            label.clone(),
                            BinaryExpr.Operator.NOT_EQUALS
                    )
            ));
        }
        assertStmt.setParentNode(parentNode);
        statementList.add(assertStmt);
    }
}
