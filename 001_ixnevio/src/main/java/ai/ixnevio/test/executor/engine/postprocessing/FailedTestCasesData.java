/*
 * Pairs a test file with the names of its failed test cases, set once through the all-arguments
 * constructor and read through getters.
 */
package ai.ixnevio.test.executor.engine.postprocessing;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class FailedTestCasesData {
    @Getter
    private File testFile;

    @Getter
    private List<String> failedTestCases;
}
