/*
 * Picks the input-parameter extractor for a dependency by its runtime type and wraps the
 * dependency in the matching extractor. Local-variable, field, static, transitive, lambda and
 * external member-access dependencies each get their own class; anything else falls through to the
 * no-op default.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalMemberVariableAccessDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DependencyInputParameterExtractorFactory {

  public static DependencyInputParameterExtractor getDependencyHandler(
      Dependency dependency) {
    // Branches are tested from top to bottom and the first match wins, so a dependency that is an
    // instance of several listed types gets the earliest one. A null dependency matches no
    // instanceof test and receives the default extractor.
    if (dependency instanceof LocalVariableCallDependency localVariableCallDependency) {
      return new LocalVariableCallDependencyInputParameterExtractor(localVariableCallDependency);

    } else if (dependency instanceof FieldCallDependency fieldCallDependency) {
      return new FieldCallDependencyInputParameterExtractor(fieldCallDependency);

    } else if (dependency instanceof StaticCallDependency staticCallDependency) {
      return new StaticCallDependencyInputParameterExtractor(staticCallDependency);

    } else if (dependency instanceof TransitiveCallDependency transitiveCallDependency) {
      return new TransitiveCallDependencyInputParameterExtractor(transitiveCallDependency);

    } else if (dependency instanceof LambdaCall lambdaCall) {
      return new LambdaCallInputParametersExtractor(lambdaCall);

    } else if (dependency instanceof ExternalMemberVariableAccessDependency externalMemberVariableAccessDependency) {
      return new ExternalMemberVariableAccessDependencyInputParameterExtractor(externalMemberVariableAccessDependency);
    }

    return new DefaultDependencyInputParameterExtractor();
  }
}
