/*
 * Uses the JUnit 4 teardown logic unchanged, but imports TestNG's AfterMethod annotation in place
 * of JUnit 4's After.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;

public class AfterMethodTestNgHandler extends AfterEachDataJunit4Handler {
    @Override
    protected void addAfterAnnotationImport(TestOutputData outputData) {
        ImportUtil.addImportStatement("org.testng.annotations.AfterMethod", outputData);
    }
}
