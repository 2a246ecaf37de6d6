/*
 * Replays a classic for loop along one recorded path. Initialization and update are copied. If
 * there is a condition, a clone of it has the loop variables replaced by their initial values and
 * goes to the condition's handler, which yields statements that are placed before the loop. The
 * recorded outcome at the current index decides whether the body is expanded. With no condition,
 * the body is always expanded. The rebuilt loop is always the last element returned.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.common.exception.AbstractFormException;
import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ForStmtHandler extends AbstractExpressionHandler {

    private final ForStmt forStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        ForStmt newForStmt = new ForStmt();
        newForStmt.setParentNode(parentNode);
        newForStmt.setInitialization(new NodeList<>(forStmt.getInitialization().stream().map(Expression::clone).toList()));
        newForStmt.setUpdate(new NodeList<>(forStmt.getUpdate().stream().map(Expression::clone).toList()));
        // The condition is cleared here so the copy only gets one when the source loop has a
        // condition.
        newForStmt.removeCompare();

        List<Node> statementList = new ArrayList<>();

        // A loop without a condition is treated as entered.
        boolean evaluatedAs = true;
        if (forStmt.getCompare().isPresent()) {
            Expression compare = forStmt.getCompare().get().clone();
            // For `for (int i = 0; i < n; i++)` the map holds i -> 0, so the handled condition
            // becomes `0 < n`, the test made on the first pass.
            Map<String, Expression> replaceMap = createReplaceMap();
            updateCompare(compare, replaceMap);

            if (expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
                throw new AbstractFormException("For statement branch condition not found in the list");
            }

            // The outcome is read at the current index before the condition's handler runs.
            evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();

            AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(compare);
            ExpressionHandlerUtil.setUsedInCondition(exprHandler, true);

            exprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator).forEach(node -> {
                if (node instanceof Statement statement) {
                    statementList.add(statement);
                }
                else {
                    // Non-statement results were built with parentNode as parent and are not kept,
                    // so they are detached from it.
                    node.setParentNode(null);
                }
            });

            // The loop itself keeps its original condition; the substituted copy is used only by
            // the handler.
            newForStmt.setCompare(forStmt.getCompare().get().clone());
        }

        if (evaluatedAs) {
            // Variables declared in the initialization are in scope only while the body is
            // handled, and they are removed after it.
            ExpressionHandlerUtil.addScopedDeclaredVariables(llmMethodCreator, forStmt.getInitialization());

            // Update body
            AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(forStmt.getBody());
            exprHandler.handleExpression(branchExpressionList, expressionMetadata, newForStmt, llmMethodCreator).forEach(exp -> {
                if (exp instanceof Statement statement) {
                    // Each returned statement replaces the body, so when there are several, the
                    // last one is kept.
                    newForStmt.setBody(statement);
                }
            });

            ExpressionHandlerUtil.removeScopedDeclaredVariables(llmMethodCreator, forStmt.getInitialization());

            updateJumpFlags(exprHandler);
            // Break and continue inside the body end at this loop, so their flags are cleared
            // after the body's flags are copied.
            resetBreakFlag();
            resetContinueFlag();
        }

        statementList.add(newForStmt);

        return statementList;
    }

    /**
     * Only two kinds of initializer are mapped: declared variables that have an initializer, and
     * assignments to a plain name. So `int i;` and `this.i = 0` add nothing. A name set twice
     * keeps the later value. The values are source nodes and are cloned when they are substituted.
     */
    private Map<String, Expression> createReplaceMap() {
        Map<String, Expression> replaceMap = new HashMap<>();
        forStmt.getInitialization().forEach(initializer -> {
            if (initializer instanceof VariableDeclarationExpr variableDeclarationExpr) {
                variableDeclarationExpr.getVariables().forEach(variable -> {
                    variable.getInitializer().ifPresent(varInit -> {
                        replaceMap.put(variable.getNameAsString(), varInit);
                    });
                });
            }
            else if (initializer instanceof AssignExpr assignExpr) {
                if (assignExpr.getTarget() instanceof NameExpr) {
                    replaceMap.put(assignExpr.getTarget().toString(), assignExpr.getValue());
                }
            }
        });

        return replaceMap;
    }

    /**
     * Returns true only when the node itself is a mapped name. The parent then swaps in a clone of
     * the value, because a node cannot replace itself here. Binary and parenthesised expressions
     * are searched. Other kinds, such as method calls, are left as they are, so `i < list.get(i)`
     * becomes `0 < list.get(i)`.
     */
    private boolean updateCompare(Node node, Map<String, Expression> replaceMap) {
        if (node instanceof BinaryExpr binaryExpr) {
            if (updateCompare(binaryExpr.getLeft(), replaceMap)) {
                binaryExpr.setLeft(replaceMap.get(binaryExpr.getLeft().toString()).clone());
            }

            if (updateCompare(binaryExpr.getRight(), replaceMap)) {
                binaryExpr.setRight(replaceMap.get(binaryExpr.getRight().toString()).clone());
            }
        }
        else if (node instanceof NameExpr nameExpr) {
            return replaceMap.containsKey(nameExpr.getNameAsString());
        }
        else if (node instanceof EnclosedExpr enclosedExpr) {
            if (updateCompare(enclosedExpr.getInner(), replaceMap)) {
                enclosedExpr.setInner(replaceMap.get(enclosedExpr.getInner().toString()).clone());
            }
        }

        return false;
    }
}
