/*
 * Uses the JUnit 4 teardown logic unchanged, but imports JUnit 5's AfterEach annotation in place
 * of JUnit 4's After.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;

public class AfterEachDataJunit5Handler extends AfterEachDataJunit4Handler {
    @Override
    protected void addAfterAnnotationImport(TestOutputData outputData) {
        ImportUtil.addImportStatement("org.junit.jupiter.api.AfterEach", outputData);
    }
}
