/*
 * Holds one failed assertion's line number and failure message.
 */
package ai.ixnevio.test.executor.result.analyser;

import lombok.Data;

@Data
public class AssertionResultAnalyser {
    private int lineNumber;
    private String failureMessage;
}
