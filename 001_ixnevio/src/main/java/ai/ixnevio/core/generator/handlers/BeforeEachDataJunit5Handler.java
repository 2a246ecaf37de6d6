/*
 * Uses the JUnit 4 Mockito setup logic unchanged, but imports JUnit 5's BeforeEach annotation in
 * place of JUnit 4's Before.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;

public class BeforeEachDataJunit5Handler extends BeforeEachDataJunit4Handler {
    @Override
    protected void addBeforeAnnotationImport(TestOutputData outputData) {
        ImportUtil.addImportStatement("org.junit.jupiter.api.BeforeEach", outputData);
    }
}
