/*
 * Field call dependencies use the object-call extraction unchanged; this class only passes its
 * dependency to the parent constructor.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.parser.model.dependency.ObjectCallDependency;

public class FieldCallDependencyInputParameterExtractor extends
    ObjectCallDependencyInputParameterExtractor {

  public FieldCallDependencyInputParameterExtractor(ObjectCallDependency objectCallDependency) {
    super(objectCallDependency);
  }
}
