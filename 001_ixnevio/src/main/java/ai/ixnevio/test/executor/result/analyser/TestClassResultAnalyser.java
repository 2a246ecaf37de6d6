/*
 * Holds a test class name and its failed cases, starting with an empty list.
 */
package ai.ixnevio.test.executor.result.analyser;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class TestClassResultAnalyser {
    private String className;
    private List<TestCaseResultAnalyser> failedCases = new ArrayList<>();
}
