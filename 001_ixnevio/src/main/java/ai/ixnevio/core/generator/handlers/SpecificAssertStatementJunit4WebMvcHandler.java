/*
 * JUnit 4 variant of the web MVC assert handler: assertTrue is imported statically from
 * org.junit.Assert, and assert statements are appended to the path one by one rather than grouped.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.util.ImportUtil;

import java.util.List;

public class SpecificAssertStatementJunit4WebMvcHandler extends SpecificAssertStatementWebMvcHandler {

    @Override
    protected void addAssertTrueImportStatement(TestOutputData outputData) {
        ImportUtil.addStaticImportStatement("org.junit.Assert", "assertTrue", outputData);
    }

    @Override
    protected void addAssertionStatements(TestOutputData outputData, List<TestStatement> allAssertStatements, PathOutputData pathOutputData) {
        // Order and each statement's own comment are kept; no wrapping statement is created.
        pathOutputData.getPathLevelStatements().addAll(allAssertStatements);
    }
}
