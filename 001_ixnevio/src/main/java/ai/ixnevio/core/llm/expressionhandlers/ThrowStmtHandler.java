/*
 * Copies a throw statement unchanged and records the thrown exception's type name in the
 * LLMMethodCreator's exceptionsThrown map. The name goes under the key of the try block currently
 * being rebuilt, which TryStmtHandler sets before handling its try body and later reads to choose
 * a catch clause. It also sets the inherited isThrowStatement flag.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithType;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ThrowStmtHandler extends AbstractExpressionHandler {

    private final ThrowStmt throwStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        var newThrowStmt = throwStmt.clone();
        newThrowStmt.setParentNode(parentNode);
        // Recording happens on every visit; the map entry lasts until the owning TryStmtHandler
        // removes it.
        storeExceptionThrown(llmMethodCreator);
        isThrowStatement = true;

        return List.of(newThrowStmt);
    }

    private void storeExceptionThrown(LLMMethodCreator llmMethodCreator) {
        var exception = throwStmt.getExpression();
        String currentTryBlock = llmMethodCreator.getCurrentTryBlock();
        Map<String, Set<String>> exceptionsThrownList = llmMethodCreator.getExceptionsThrown();
        // For throw new IllegalStateException(...) the recorded name is the type as written,
        // "IllegalStateException"; any other thrown expression, such as a method call, records
        // nothing.
        if (exception instanceof ObjectCreationExpr objectCreationExpr) {
            populateExceptions(exceptionsThrownList, currentTryBlock, objectCreationExpr.getTypeAsString());
        } else if (exception instanceof NameExpr nameExpr) {
            // Looks in the original tree, not the clone, since the clone's parent is the caller's
            // node.
            String exceptionClass = findExceptionClass(throwStmt.getParentNode(), nameExpr.getNameAsString());
            // A variable not declared as a local in the same block, for example a catch or method
            // parameter, yields null and is not recorded.
            if (exceptionClass != null) {
                populateExceptions(exceptionsThrownList, currentTryBlock, exceptionClass);
            }
        }
    }

    private static void populateExceptions(Map<String, Set<String>> exceptionsThrownList,
                                           String currentTryBlock, String exceptionClass) {
        // Names collect in a set per try key, so throwing the same type twice records it once.
        if (exceptionsThrownList.containsKey(currentTryBlock)) {
            exceptionsThrownList.get(currentTryBlock).add(exceptionClass);
        } else {
            exceptionsThrownList.put(currentTryBlock, new HashSet<>(Arrays.asList(exceptionClass)));
        }
    }

    // Resolves the declared type of a thrown variable from a local declaration in the enclosing block
    private String findExceptionClass(Optional<Node> parentNode, String nameAsString) {
        // Only the direct parent block is searched, not outer blocks, and the first declarator
        // with the name wins wherever it sits; IOException e = new IOException(); throw e; records
        // "IOException".
        return parentNode
                .filter(BlockStmt.class::isInstance)
                .map(BlockStmt.class::cast)
                .map(BlockStmt::getChildNodes)
                .flatMap(nodes -> nodes.stream()
                        .filter(childNode -> childNode instanceof ExpressionStmt)
                        .filter(childNode -> ((ExpressionStmt) childNode).getExpression() instanceof VariableDeclarationExpr)
                        .flatMap(stmt -> stmt.getChildNodes().stream())
                        .filter(VariableDeclarationExpr.class::isInstance)
                        .flatMap(stmt -> stmt.getChildNodes().stream())
                        .filter(VariableDeclarator.class::isInstance)
                        .map(VariableDeclarator.class::cast)
                        .filter(variable -> variable.getNameAsString().equals(nameAsString))
                        .findFirst()
                        .map(NodeWithType::getTypeAsString)
                ).orElse(null);
    }
}
