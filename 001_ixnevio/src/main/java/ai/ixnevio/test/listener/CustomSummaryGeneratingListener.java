/*
 * A JUnit Platform listener that keeps the normal summary counts through its superclass and also
 * records one TestResultInfo per leaf test. Skipped events and finished events for TEST
 * descriptors become records with the status "skipped", "successful", "aborted" or "failed"; the
 * lowercase "failed" is the value TestResultExporter matches. Class and method names are parsed
 * from the test source's toString text, and a test whose names cannot be parsed is logged and left
 * out. Any exception inside a handler is caught and logged, so a bad record never reaches the
 * launcher. getTestResults hands out a copy of what has been collected so far.
 */
package ai.ixnevio.test.listener;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.junit.platform.commons.PreconditionViolationException;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

@Slf4j
public class CustomSummaryGeneratingListener extends SummaryGeneratingListener {

    /**
     * Filled in the order the launcher reports events; only tests with a parsable method source
     * are added.
     */
    private final List<TestResultInfo> testResults = new ArrayList<>();

    @Override
    public void executionSkipped(TestIdentifier testIdentifier, String reason) {
        // The superclass is called first so the summary counts the skip even if building the
        // record below throws.
        super.executionSkipped(testIdentifier, reason);
        try {
            // Containers such as classes or engines are also reported here; only TEST descriptors
            // get a record.
            if (testIdentifier.getType() == TestDescriptor.Type.TEST) {
                log.info("Execution skipped: " + testIdentifier.getDisplayName());
                TestResultInfo testInfo = extractTestInfo(testIdentifier, "skipped");
                if (testInfo != null) {
                    testResults.add(testInfo);
                }
            }
        } catch (Exception e) {
            log.warn("Error processing skipped test: " + testIdentifier.getDisplayName() + " - " + e.getMessage());
        }
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        super.executionFinished(testIdentifier, testExecutionResult);
        try {
            if (testIdentifier.getType() == TestDescriptor.Type.TEST) {
                // The three named cases cover SUCCESSFUL, ABORTED and FAILED. The default
                // exception is caught just below and only logged, so an unknown status adds no
                // record.
                switch (testExecutionResult.getStatus()) {
                    case SUCCESSFUL:
                        log.info("Successful Test: " + testIdentifier.getDisplayName());
                        TestResultInfo testInfo = extractTestInfo(testIdentifier, "successful");
                        if (testInfo != null) {
                            testResults.add(testInfo);
                        }
                        break;
                    case ABORTED:
                        log.info("Aborted Test: " + testIdentifier.getDisplayName());
                        testInfo = extractTestInfo(testIdentifier, "aborted");
                        if (testInfo != null) {
                            testResults.add(testInfo);
                        }
                        break;
                    case FAILED:
                        log.info("Failed Test: " + testIdentifier.getDisplayName());
                        testInfo = extractTestInfo(testIdentifier, "failed");
                        if (testInfo != null) {
                            testResults.add(testInfo);
                        }
                        break;
                    default:
                        throw new PreconditionViolationException("Unsupported execution status:" + testExecutionResult.getStatus());
                }
            }
        } catch (Exception e) {
            log.warn("Error processing finished test: " + testIdentifier.getDisplayName() + " - " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing on every path that cannot produce both names. The callers
     * then skip the add.
     */
    private TestResultInfo extractTestInfo(TestIdentifier testIdentifier, String status) {
        try {
            // The check is made on the source's string form, so any source whose text lacks
            // "MethodSource", such as a class source, is dropped.
            if (testIdentifier.getSource().isPresent() && testIdentifier.getSource().get().toString().contains("MethodSource")) {
                String sourceString = testIdentifier.getSource().get().toString();

                String className = null;
                String methodName = null;

                // Extract className
                if (sourceString.contains("className = '")) {
                    // 13 is the length of "className = '". For text containing "className =
                    // 'a.b.CTest', methodName = 'm1', methodParameterTypes = ''" this yields
                    // "a.b.CTest". If the closing marker is missing, indexOf gives -1, substring
                    // throws, and the catch below logs it.
                    className = sourceString.substring(sourceString.indexOf("className = '") + 13, sourceString.indexOf("', methodName ="));
                }

                // Extract methodName
                if (sourceString.contains("methodName = '")) {
                    // 14 is the length of "methodName = '", so the same sample yields "m1", cut at
                    // the parameter-types marker.
                    methodName = sourceString.substring(sourceString.indexOf("methodName = '") + 14, sourceString.indexOf("', methodParameterTypes ="));
                }

                if (className != null && methodName != null) {
                    return new TestResultInfo(className, methodName, status);
                } else {
                    log.info("Could not extract className or methodName from: " + sourceString);
                }
            } else {
                log.info("TestIdentifier source is not of type MethodSource: " + testIdentifier.getSource());
            }
        } catch (Exception e) {
            log.info("Error extracting test info: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns a fresh list so callers cannot add to or clear the listener's own list.
     */
    public List<TestResultInfo> getTestResults() {
        return new ArrayList<>(testResults);
    }
}
