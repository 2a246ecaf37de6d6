/*
 * Collects the failed assertions of one named test case, starting with an empty list.
 */
package ai.ixnevio.test.executor.result.analyser;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class TestCaseResultAnalyser {
    private String testCaseName;
    private List<AssertionResultAnalyser> failedAssertions = new ArrayList<>();

}
