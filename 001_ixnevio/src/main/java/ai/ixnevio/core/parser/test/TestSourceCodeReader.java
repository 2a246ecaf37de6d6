/*
 * Holds a parsed test source and runs the two visitors over it. getAllAsserts returns every
 * assertion in the visitor's method. getExpressionAtLineNumber returns the innermost statement
 * covering a line, or an empty string if none covers it.
 */
package ai.ixnevio.core.parser.test;

import ai.ixnevio.core.parser.data.ExpressionData;
import ai.ixnevio.core.parser.source.CompilationUnitFactory;

import com.github.javaparser.ast.CompilationUnit;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TestSourceCodeReader {

    private final CompilationUnit compilationUnit;

    public TestSourceCodeReader(final String filePath) {
        final CompilationUnitFactory factory = new CompilationUnitFactory();
        compilationUnit = factory.create(filePath);
    }

    public List<ExpressionData> getAllAsserts(final AssertVisitor assertVisitor) {
        // Traversal starts with the assertAll flag false. A reused visitor keeps its earlier
        // results, so a second call returns duplicates.
        assertVisitor.visit(compilationUnit, false);
        return assertVisitor.getExpressionDataList();
    }

    public String getExpressionAtLineNumber(final ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(compilationUnit, null);
        // findFirst picks the innermost statement, because ExpressionVisitor adds children before
        // their parents.
        return expressionVisitor.getExpressionDataList().stream().findFirst().map(ExpressionData::expression).orElse("");
    }
}
