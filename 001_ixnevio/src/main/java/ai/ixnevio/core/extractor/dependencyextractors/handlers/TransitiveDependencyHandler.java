/*
 * Concrete transitive handler with no behaviour of its own; it inherits the thenThrow handling of
 * AbstractTransitiveDependencyHandler.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers;

import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

public class TransitiveDependencyHandler extends AbstractTransitiveDependencyHandler {


    public TransitiveDependencyHandler(TransitiveCallDependency transitiveCallDependency) {
        super(transitiveCallDependency);
    }

}
