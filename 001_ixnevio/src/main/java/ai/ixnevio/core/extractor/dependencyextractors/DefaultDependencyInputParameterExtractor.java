/*
 * Supplies the fallback extractor for dependencies with no dedicated handler; it leaves both
 * parameter lists exactly as they were.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;

import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DefaultDependencyInputParameterExtractor implements DependencyInputParameterExtractor {

  /**
   * Ignores all three arguments, so calling it never adds or changes an input parameter.
   */
  @Override
  public void extractInputParameters(
      List<InputParameter> fieldInputParameters,
      List<InputParameter> inputParameterList,
      InputParameterExtractorInfo inputParameterExtractorInfo) {
    // NA
  }
}
