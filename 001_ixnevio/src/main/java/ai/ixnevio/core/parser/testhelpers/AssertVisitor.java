package ai.ixnevio.core.parser.testhelpers;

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

/**
 * AssertVisitor is a custom visitor that extends VoidVisitorAdapter to traverse
 * the abstract syntax tree (AST) of Java source code and collect information about
 * assert statements within method declarations.
 *
 * <p>
 * This visitor is designed to identify and record assert statements within the
 * specified method and collect information about them for further processing.
 * </p>
 *
 */
public class AssertVisitor extends VoidVisitorAdapter<Boolean> {

    private final String methodName;
    private final List<ExpressionData> expressionDataList = new ArrayList<>();

    /**
     * Visits a MethodDeclaration node and recursively visits its body if it matches the specified method name.
     *
     * @param methodDeclaration The MethodDeclaration node to visit.
     * @param isAssertStmt      A boolean flag indicating whether the current statement is an assert statement.
     */
    @Override
    public void visit(MethodDeclaration methodDeclaration, Boolean isAssertStmt) {
        // Only a method whose simple name equals methodName is descended into, so every overload
        // with that name is visited; a null methodName matches no method.
        if (Objects.equals(methodName, methodDeclaration.getNameAsString())) {
            super.visit(methodDeclaration, isAssertStmt);
        }
    }

    /**
     * Visits an ExpressionStmt node and collects information about assert statements.
     * If the statement starts with "assertAll", it recursively visits child nodes with
     * every nested statement marked as an assert statement. Otherwise, if the statement
     * is marked as or recognized as an assert statement, its line range and text are recorded.
     *
     * @param expressionStmt The ExpressionStmt node to visit.
     * @param isAssertStmt   A boolean flag indicating whether the current statement is an assert statement.
     */
    @Override
    public void visit(ExpressionStmt expressionStmt, Boolean isAssertStmt) {

        String stmtString = expressionStmt.toString();
        // The test is on the printed statement text, so only an unqualified assertAll call starts
        // here; a qualified one such as Assertions.assertAll falls through to isAssertStatement.
        if (stmtString.startsWith("assertAll")) { // assertAll can have multiple assertions, so this is a special case
            // Passing TRUE marks every nested expression statement, including those inside
            // lambdas, as an assertion; the assertAll statement itself is not recorded.
            super.visit(expressionStmt, Boolean.TRUE);
        } else if (Boolean.TRUE.equals(isAssertStmt) || isAssertStatement(expressionStmt)) {
            Optional<Range> range = expressionStmt.getRange();
            // A node without a source range, such as one built rather than parsed, is recorded
            // with start and end line 0.
            int startLine = range.map(value -> value.begin.line).orElse(0);
            int endLine = range.map(value -> value.end.line).orElse(0);
            expressionDataList.add(new ExpressionData(startLine, endLine, expressionStmt.toString()));
        }
    }

    /**
     * Checks if the given ExpressionStmt is an assert statement based on specific criteria.
     *
     * @param expressionStmt The ExpressionStmt to check.
     * @return `true` if the statement is an assert statement, `false` otherwise.
     */
    private boolean isAssertStatement(ExpressionStmt expressionStmt) {
        if (expressionStmt.getExpression() instanceof MethodCallExpr) {
            MethodCallExpr methodCall = (MethodCallExpr) expressionStmt.getExpression();
            String name = methodCall.getNameAsString();
            String scope = methodCall.getScope().isPresent()? methodCall.getScope().get().toString() : "";
            // Prefix matching: assertThatThrownBy and verifyNoInteractions match by name, and
            // verify(mock).save(x) and assertThat(x).isEqualTo(y) match by their scope text.
            return name.startsWith("assertThat") || name.startsWith("verify") || scope.startsWith("verify")
                    || scope.startsWith("assertThat");
        }
        return false;
    }

    /**
     * Constructor for AssertVisitor.
     *
     * @param methodName The name of the method to visit and collect assert statements from.
     */
    public AssertVisitor(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Retrieves the list of collected ExpressionData objects.
     *
     * @return The list of ExpressionData objects collected during traversal.
     */
    public List<ExpressionData> getExpressionDataList() {
        // The live list is returned, so later visits append to what callers already hold.
        return expressionDataList;
    }
}
