/*
 * Wires a LocalVariableCallDependency into the object-call extractor chain; it adds no behaviour,
 * so all extraction comes from inherited code.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;

public class LocalVariableCallDependencyInputParameterExtractor extends ObjectCallDependencyInputParameterExtractor {

    public LocalVariableCallDependencyInputParameterExtractor(LocalVariableCallDependency localVariableCallDependency) {
        super(localVariableCallDependency);
    }
}
