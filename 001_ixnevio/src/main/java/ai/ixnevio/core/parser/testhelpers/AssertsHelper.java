package ai.ixnevio.core.parser.testhelpers;

import ai.ixnevio.core.parser.data.ExpressionData;
import ai.ixnevio.core.parser.source.CompilationUnitFactory;

import com.github.javaparser.ast.CompilationUnit;

import java.util.List;

/**
 * AssertsHelper is a utility class designed to extract assert statements from
 * test methods within a test file.
 *
 * <p>
 * This class provides functionality to retrieve assert statements from a given test method.
 * </p>
 *
 */
public class AssertsHelper {

    /**
     * Retrieves a list of assert statements from a test method in a test file.
     *
     * @param testFilePath The path to the test file.
     * @param testName     The name of the test method to extract assert statements from.
     * @return A list of ExpressionData objects representing the assert statements.
     */
    public List<ExpressionData> getAllAsserts(String testFilePath, String testName) {

        CompilationUnitFactory factory = new CompilationUnitFactory();
        CompilationUnit compilationUnit = factory.create(testFilePath);

        AssertVisitor assertVisitor = new AssertVisitor(testName);
        // Traversal starts with FALSE so that only statements recognised by name, or nested in
        // assertAll, are recorded.
        assertVisitor.visit(compilationUnit, Boolean.FALSE);
        // Entries follow source order; the list is empty when no method is named testName.
        return assertVisitor.getExpressionDataList();
    }
}
