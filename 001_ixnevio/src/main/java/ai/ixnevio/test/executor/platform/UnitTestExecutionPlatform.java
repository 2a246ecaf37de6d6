/*
 * Contract for a test platform that can also run a test class and report its failures as a
 * TestClassResultAnalyser.
 */
package ai.ixnevio.test.executor.platform;

import ai.ixnevio.test.commons.platform.UnitTestPlatform;
import ai.ixnevio.test.executor.result.analyser.TestClassResultAnalyser;

import java.io.IOException;

public interface UnitTestExecutionPlatform extends UnitTestPlatform {
    /**
     * projectRoot is where implementations may write run output, and I/O failures may be thrown.
     */
    TestClassResultAnalyser run(Class<?> testClass, String projectRoot) throws IOException;
}
