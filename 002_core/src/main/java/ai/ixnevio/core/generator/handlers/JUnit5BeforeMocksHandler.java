/*
 * Same openMocks before-each setup as BeforeMocksHandler, but it registers the JUnit 5 BeforeEach
 * annotation.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;

public class JUnit5BeforeMocksHandler extends BeforeMocksHandler {

    /**
     * This class keeps its own import manager because the parent's field is private.
     */
    private final ImportManager importUtil2;

    public JUnit5BeforeMocksHandler(ClassLoader classLoader) {
        super(classLoader);
        importUtil2 = new ImportManager(classLoader);
    }

    @Override
    protected void addBeforeMethod(TestOutputData testOutputData) {
        importUtil2.addTypeIfNeeded("org.junit.jupiter.api.BeforeEach", testOutputData);
    }
}
