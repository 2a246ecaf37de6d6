/*
 * Runs one test class on the JUnit Platform launcher and appends every captured result to a YAML
 * file under the project root. It then converts the launcher's failure summary into a
 * TestClassResultAnalyser. That analyser records, for each failure, the failing method, the line
 * within the test class and the failure message. The listener is created fresh per run, so no
 * results are shared between calls.
 */
package ai.ixnevio.test.executor.platform;

import ai.ixnevio.test.commons.platform.Junit5UnitTestPlatform;
import ai.ixnevio.test.executor.result.analyser.AssertionResultAnalyser;
import ai.ixnevio.test.executor.result.analyser.TestCaseResultAnalyser;
import ai.ixnevio.test.executor.result.analyser.TestClassResultAnalyser;
import ai.ixnevio.test.executor.util.RunnerUtil;
import ai.ixnevio.test.executor.util.TestResultExporter;
import ai.ixnevio.test.listener.CustomSummaryGeneratingListener;
import ai.ixnevio.test.listener.TestResultInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.opentest4j.MultipleFailuresError;

@Slf4j
public class Junit5ExecutionPlatform extends Junit5UnitTestPlatform implements UnitTestExecutionPlatform {

    @Override
    public TestClassResultAnalyser run(Class<?> targetClass, String projectRoot) {
        return executeTests(targetClass, projectRoot);
    }

    private static TestClassResultAnalyser executeTests(Class<?> testClass, String projectRoot) {
        CustomSummaryGeneratingListener listener = new CustomSummaryGeneratingListener();
        // Create a launcher
        Launcher launcher = LauncherFactory.create();
        // Register a listener to track test execution events
        launcher.registerTestExecutionListeners(listener);

        // Define a test discovery request
        LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(testClass)) // Specify the test class
                .build();

        // Discover and execute the tests
        TestPlan testPlan = launcher.discover(request);
        // Execution is synchronous: once this returns, the listener holds the summary and all
        // results read below.
        launcher.execute(testPlan);

        // Log summary counts
        log.info(listener.getSummary().getTestsFailedCount() + " cases failed");
        log.info(listener.getSummary().getTestsSucceededCount() + " cases passed");

        log.info("Logging Test Results:");

        // Retrieve captured test results
        List<TestResultInfo> testResults = listener.getTestResults();

        // Append results to YAML file
        File outputFile = new File(projectRoot + File.separator + ".ixnevio" + File.separator + "test_execution_result.yaml");
        // A write error is only logged, and the failure summary is still returned. The file is
        // projectRoot/.ixnevio/test_execution_result.yaml.
        try {
            new TestResultExporter().appendResultsToYaml(testResults, outputFile);
            log.info("Test results appended to YAML file: " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            log.warn("Error writing test execution results: " + e.getMessage());
        }

        // The analyser is built from the launcher summary, not from the exported results, so a
        // failed YAML write does not change it.
        return transformSummary(listener.getSummary());
    }

    private static TestClassResultAnalyser transformSummary(TestExecutionSummary summary) {
        // With no failures the result has a null class name and an empty failure list.
        if(summary.getTestsFailedCount() == 0){
            return new TestClassResultAnalyser();
        }
        TestClassResultAnalyser resultAnalyser = new TestClassResultAnalyser();
        Map<String, TestCaseResultAnalyser> testCaseResultAnalyserMap = new HashMap<>();

        // Each failure is handled in summary order, and the class name is taken from the first one
        // that has a method source.
        for(TestExecutionSummary.Failure failure : summary.getFailures()){
            Optional<TestSource> testSource = failure.getTestIdentifier().getSource();
            // Failures whose source is not a method, such as class-level errors, are skipped. A
            // summary made only of those gives an analyser with a null class name.
            if(!testSource.isEmpty() && testSource.get() instanceof MethodSource methodSource){
                if(resultAnalyser.getClassName() == null){
                    resultAnalyser.setClassName(methodSource.getClassName());
                }
                String testCaseName = methodSource.getMethodName();
                // The map reuses one TestCaseResultAnalyser per method name, so a method that
                // fails several times collects several assertions.
                if(!testCaseResultAnalyserMap.containsKey(testCaseName)){
                    TestCaseResultAnalyser testCaseResult = new TestCaseResultAnalyser();
                    testCaseResult.setTestCaseName(testCaseName);
                    testCaseResultAnalyserMap.put(testCaseName, testCaseResult);
                }
                TestCaseResultAnalyser testCaseResult = testCaseResultAnalyserMap.get(testCaseName);
                AssertionResultAnalyser assertionResult = new AssertionResultAnalyser();
                // The stack trace is searched using the class name recorded above, so it has to be
                // set before this call.
                assertionResult.setLineNumber(RunnerUtil.findLineNumberFromStackTrace(failure.getException().getStackTrace(), resultAnalyser.getClassName()));

                // For an aggregated MultipleFailuresError, only the first contained failure's
                // message is kept. For example, three failed assertions report just the first
                // message.
                if(failure.getException() instanceof MultipleFailuresError exception){
                    assertionResult.setFailureMessage(exception.getFailures().get(0).getMessage());
                }else{
                    assertionResult.setFailureMessage(failure.getException().getMessage());
                }
                testCaseResult.getFailedAssertions().add(assertionResult);
                // This adds the test case object once for every failure processed, not once for
                // each method.
                resultAnalyser.getFailedCases().add(testCaseResult);
            }
        }
        return resultAnalyser;
    }

}
