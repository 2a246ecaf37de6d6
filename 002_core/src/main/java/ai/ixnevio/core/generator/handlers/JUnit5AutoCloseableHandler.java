/*
 * Same close-after-each setup as AutoCloseableMocksHandler, but it registers the JUnit 5 AfterEach
 * annotation instead of the JUnit 4 After.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;

public class JUnit5AutoCloseableHandler extends AutoCloseableMocksHandler {

    public JUnit5AutoCloseableHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    protected void addAfterMethod(TestOutputData testOutputData) {
        // A fresh ImportManager is needed because the parent's one is private.
        ImportManager importUtil = new ImportManager(classLoader);
        importUtil.addTypeIfNeeded("org.junit.jupiter.api.AfterEach", testOutputData);
    }
}
