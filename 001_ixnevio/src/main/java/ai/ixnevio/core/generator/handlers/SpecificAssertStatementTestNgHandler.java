/*
 * TestNG variant of the JUnit 5 assert flow that replaces the grouped assertAll statement with one
 * path-level assert per statement.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SpecificAssertStatementTestNgHandler extends SpecificAssertStatementJUnit5Handler {

    @Override
    protected void assertAll(TestOutputData outputData, PathOutputData pathOutputData, List<TestStatement> allAssertStatements) {
        if(CollectionUtils.isNotEmpty(allAssertStatements)) {
            // Each new statement reuses the state data but gets a newline as its comment, so the
            // original comments are not carried over, and no assertAll import is added.
            allAssertStatements.forEach(
                    s ->
                            pathOutputData.getPathLevelStatements().add(new TestAssertStatement(
                                    s.getStateData(),
                                    "\n")));
        }
    }
}
