/*
 * Pairs an external call dependency with an associated source code string.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;

public record DependencyInfo(ExternalCallDependency dependency, String sourceCode) {
}
