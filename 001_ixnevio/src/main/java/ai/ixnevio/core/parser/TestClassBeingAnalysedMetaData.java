package ai.ixnevio.core.parser;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * this class holds a boolean which is true if the analysis was started because of a tests of a source
 * and the name of the source class
 */
@Data
@AllArgsConstructor
public class TestClassBeingAnalysedMetaData {
    private String targetSourceClassName = null;
    private boolean isTestClassBeingAnalysed;

    public TestClassBeingAnalysedMetaData(boolean isTestClassBeingAnalysed) {
        this.isTestClassBeingAnalysed = isTestClassBeingAnalysed;
    }

    /**
     * True only for a test-class analysis whose target matches className; two null names also
     * match, because Objects.equals treats them as equal.
     */
    public boolean isTestClassBeingAnalysedForTargetClass(String className) {
        return isTestClassBeingAnalysed && Objects.equals(targetSourceClassName, className);
    }
}
