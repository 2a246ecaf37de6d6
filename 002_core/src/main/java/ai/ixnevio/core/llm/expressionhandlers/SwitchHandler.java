/*
 * Rewrites a switch statement or switch expression for one recorded branch, whose text ends with
 * either a case label or default. The result holds the selector assertions first, then a new
 * switch of the same kind whose single entry is rebuilt from the chosen case's statements.
 * ReturnHandler picks up such a switch expression as the returned value.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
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

public class SwitchHandler implements ExpressionHandler {
    private final SwitchNode switchNode;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressions,
                                       ExpressionMetadata expressionMetadata,
                                       Node parent,
                                       UnitRewriteContext unitRewriteContext
    ) {
        BranchExpression branchExpression = branchExpressions.get(expressionMetadata.getExpressionIndex());
        var result = new ArrayList<Node>();
        SwitchNode newSwitchNode = createSwitchNode(parent);
        newSwitchNode.setSelector(switchNode.getSelector().clone());

        // Entries are scanned in source order, and each copyEntry replaces the whole entry list.
        // If more than one entry matches, only the last one copied remains.
        switchNode.getEntries().forEach(switchEntry -> {
            //for the default expression copy the entry
            if (branchExpression.getExpression().endsWith("default") && switchEntry.getLabels().isEmpty()) {
                // copyEntry replaces the whole entry list each time, so on the default path only
                // the default entry is copied.
                copyEntry(newSwitchNode, switchEntry, branchExpressions, expressionMetadata, unitRewriteContext);
            }
            for (Expression label : switchEntry.getLabels()) {
                //not the matching label, keep looking. For the default expression assert the selector differs from it
                if (!endsWithLabel(branchExpression.getExpression(), label.toString())) {
                    if (branchExpression.getExpression().endsWith("default")) {
                        // For example, on the default path of switch (x) with cases 1 and 2, the
                        // asserts (x != 1) and (x != 2) are added.
                        addSelectorAssert(false, label, parent, result);
                    }
                    continue;
                }
                //only the matching label is kept in this label list
                switchEntry.setLabels(new NodeList<>(label.clone()));
                addSelectorAssert(branchExpression.isEvaluatedAs(), label, parent, result);
                // The index is advanced before the entry's statements are handled, so nested
                // handlers read the branches after this one. The index moves only when a label
                // matches.
                expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
                copyEntry(newSwitchNode, switchEntry, branchExpressions, expressionMetadata, unitRewriteContext);
                break;
            }
        });
        result.add((Node) newSwitchNode);
        return result;
    }

    /**
     * Returns true only when the label ends the text on an identifier boundary. With "x == FOO"
     * and "FOO", start is 5 and the space before it ends the identifier, so the result is true;
     * with "x == BARFOO", the preceding R continues the identifier, so the result is false.
     */
    private boolean endsWithLabel(String text, String label) {
        if (!text.endsWith(label)) {
            return false;
        }
        int start = text.length() - label.length();
        return start == 0 || !Character.isJavaIdentifierPart(label.charAt(0))
                || !Character.isJavaIdentifierPart(text.charAt(start - 1));
    }

    /**
     * Builds a SwitchExpr for a source switch expression and a SwitchStmt otherwise. setParentNode
     * returns the node itself, which is then cast to SwitchNode.
     */
    private SwitchNode createSwitchNode(Node parent) {
        SwitchNode newSwitchNode;
        if (switchNode instanceof SwitchExpr) {
            newSwitchNode = (SwitchNode) new SwitchExpr().setParentNode(parent);
        } else {
            newSwitchNode = (SwitchNode) new SwitchStmt().setParentNode(parent);
        }
        return newSwitchNode;
    }

    private void copyEntry(SwitchNode newSwitchNode, SwitchEntry copyFrom, List<BranchExpression> branchExpressions, ExpressionMetadata expressionMetadata, UnitRewriteContext unitRewriteContext) {
        var newEntry = new SwitchEntry();
        // Resets the entries to this one new entry. Each source statement is handled with the
        // entry as its parent, and every node returned is cast to Statement.
        newSwitchNode.setEntries(new NodeList<>(newEntry));
        copyFrom.getStatements().forEach(statement -> {
            ExpressionHandlerFactory.createHandler(statement).handleExpression(branchExpressions, expressionMetadata, newEntry, unitRewriteContext).forEach(node -> newEntry.addStatement((Statement) node));
        });
    }

    private void addSelectorAssert(boolean isEquals, Expression label, Node parent, List<Node> result) {
        AssertStmt assertStmt;
        if (isEquals) {
            // The selector is cloned for each assert, so no two asserts share one node.
            assertStmt = new AssertStmt(new EnclosedExpr(new BinaryExpr(switchNode.getSelector().clone(), label, BinaryExpr.Operator.EQUALS)));
        } else {
            assertStmt = new AssertStmt(new EnclosedExpr(new BinaryExpr(switchNode.getSelector().clone(), label, BinaryExpr.Operator.NOT_EQUALS)));
        }
        assertStmt.setParentNode(parent);
        result.add(assertStmt);
    }

    public SwitchHandler(final SwitchNode switchNode) {
        this.switchNode = switchNode;
    }
}
