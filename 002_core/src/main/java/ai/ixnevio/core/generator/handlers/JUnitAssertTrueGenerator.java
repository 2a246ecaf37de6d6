/*
 * Uses JUnit 4's org.junit.Assert.assertTrue as the assertTrue import for MockMvcAssertionHandler,
 * and adds assertion statements straight to the path instead of grouping them.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.util.ImportManager;

import java.util.List;

public class JUnitAssertTrueGenerator extends MockMvcAssertionHandler {
    private final ImportManager importer;

    public JUnitAssertTrueGenerator(ClassLoader classLoader) {
        super(classLoader);
        importer = new ImportManager(classLoader);
    }

    @Override
    protected void importAssertTrue(TestOutputData testOutputData) {
        importer.addStatement("org.junit.Assert", "assertTrue", testOutputData);
    }

    @Override
    protected void addAssertAllGroup(TestOutputData testOutputData, List<Statement2> assertStatements, PathOutputData pathOutputData) {
        // No grouping wrapper is built: each assertion becomes its own statement, in list order.
        pathOutputData.getPathLevelStatements().addAll(assertStatements);
    }

}
