/*
 * Abstract step that hands an ObjectCallDependency up to
 * ExternalCallDependencyInputParameterExtractor; it declares no fields or methods of its own.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.parser.model.dependency.ObjectCallDependency;

public abstract class ObjectCallDependencyInputParameterExtractor extends ExternalCallDependencyInputParameterExtractor {

    protected ObjectCallDependencyInputParameterExtractor(ObjectCallDependency objectCallDependency) {
        super(objectCallDependency);
    }
}
