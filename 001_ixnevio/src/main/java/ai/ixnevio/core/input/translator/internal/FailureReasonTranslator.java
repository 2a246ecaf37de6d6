/*
 * Copies a path failure reason to and from its YAML form field by field. The model's reason
 * becomes the YAML type and comes back from it, while source, line number and details pass through
 * unchanged. A null input gives null in either direction.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.extractor.input.parameter.PathFailureReason;
import ai.ixnevio.core.input.yaml.variables.TestFailureYaml;

import com.google.inject.Singleton;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@Singleton
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class FailureReasonTranslator {

    public TestFailureYaml toTestFailureYaml(PathFailureReason failureReason) {
        if (failureReason == null) {
            return null;
        }
        return new TestFailureYaml(failureReason.getReason(), failureReason.getSource(), failureReason.getLineNumber(),
          failureReason.getDetails());
    }

    public PathFailureReason toPathFailureReason(TestFailureYaml failureReason) {
        if (failureReason == null) {
            return null;
        }
        return new PathFailureReason(failureReason.getType(), failureReason.getSource(), failureReason.getLineNumber(),
          failureReason.getDetails());
    }
}
