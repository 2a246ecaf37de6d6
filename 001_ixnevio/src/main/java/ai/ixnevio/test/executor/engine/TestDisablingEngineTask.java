/*
 * Thin wrapper that builds a new DisableFailedTestCasesHandler on each call and passes it the
 * compilation unit, failed test names and platform.
 */
package ai.ixnevio.test.executor.engine;

import ai.ixnevio.test.executor.engine.postprocessing.DisableFailedTestCasesHandler;
import ai.ixnevio.test.executor.platform.UnitTestExecutionPlatform;

import com.github.javaparser.ast.CompilationUnit;

import java.util.List;

/**
 * This class provides the functionality to disable the test cases that have failed.
 */
public class TestDisablingEngineTask {

    public void doDisableFailTestCases(
            CompilationUnit compilationUnit,
            List<String> failedTestNames,
            UnitTestExecutionPlatform platform) {
        DisableFailedTestCasesHandler handler = new DisableFailedTestCasesHandler();
        handler.handle(compilationUnit, failedTestNames, platform);
    }
}
