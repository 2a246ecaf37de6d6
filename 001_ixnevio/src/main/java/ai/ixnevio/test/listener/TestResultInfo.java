package ai.ixnevio.test.listener;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of one test method as written to .ixnevio/test_execution_result.yaml; status is
 * "successful", "failed", "aborted" or "skipped".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestResultInfo {
    private String className;
    private String methodName;
    private String status;
}
