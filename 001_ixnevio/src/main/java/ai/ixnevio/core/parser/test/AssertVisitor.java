/*
 * Collects the assertion statements of one named test method, each with its start line, end line
 * and source text. The adapter walks the whole tree, but the method-declaration override lets
 * traversal descend only into methods whose name equals methodName; overloads with that name are
 * all walked. The Boolean argument carries an "inside assertAll" flag down the tree. Results pile
 * up in expressionDataList across calls and are never cleared, so one visitor instance should be
 * used for one pass.
 */
package ai.ixnevio.core.parser.test;

import ai.ixnevio.core.parser.data.ExpressionData;

import com.github.javaparser.Range;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AssertVisitor extends VoidVisitorAdapter<Boolean> {

    /**
     * Matched against each method's simple name, so overloads with this name are all visited.
     */
    private final String methodName;

    @Getter
    private final List<ExpressionData> expressionDataList = new ArrayList<>();

    @Override
    public void visit(final MethodDeclaration methodDeclaration, final Boolean isAssertStmt) {
        // Visit a method of the class
        if (Objects.equals(methodName, methodDeclaration.getNameAsString())) {
            super.visit(methodDeclaration, isAssertStmt);
        }
    }

    @Override
    public void visit(final ExpressionStmt expressionStmt, final Boolean isAssertStmt) {
        // Visit a statement of the method
        final String stmtString = expressionStmt.toString();
        // Only a call whose printed form starts with assertAll matches, so a qualified call such
        // as Assertions.assertAll is not treated this way. Its lambda bodies are walked with the
        // flag set, so every expression statement nested inside is recorded.
        if (stmtString.startsWith("assertAll")) {
            //recursive call as assert conditions are in lamda expression
            super.visit(expressionStmt, true);
        } else if (Boolean.TRUE.equals(isAssertStmt) || isAssertStatement(expressionStmt)) {
            // A recorded statement is not walked further, so its inner statements are never added
            // a second time. A node with no position is stored with 0 as its start and end lines.
            final Optional<Range> range = expressionStmt.getRange();
            final int startLine = range.map(value -> value.begin.line).orElse(0);
            final int endLine = range.map(value -> value.end.line).orElse(0);
            expressionDataList.add(new ExpressionData(startLine, endLine, expressionStmt.toString()));
        }
    }

    private boolean isAssertStatement(ExpressionStmt expressionStmt) {
        boolean isAssertStatement = false;
        // Only method-call statements qualify. Chained calls are matched on their scope text: for
        // assertThat(x).isEqualTo(y) the name is isEqualTo but the scope is assertThat(x), and for
        // verify(mock).save(a) the scope is verify(mock), so both count.
        if (expressionStmt.getExpression() instanceof MethodCallExpr expr) {
            String name = expr.getNameAsString();
            String scope = "";
            Optional<Expression> scopeOptional = expr.getScope();
            if (scopeOptional.isPresent()) {
                scope = scopeOptional.get().toString();
            }
            isAssertStatement = name.startsWith("assertThat") || name.startsWith("verify") || scope.startsWith("verify")
                    || scope.startsWith("assertThat");
        }
        return isAssertStatement;
    }
}
