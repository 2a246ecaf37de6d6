/*
 * Contract for turning one dependency into input parameters, working in place on the passed lists
 * together with the shared extractor info.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;

import java.util.List;

public interface DependencyInputParameterExtractor {
  void extractInputParameters(
      List<InputParameter> fieldInputParameters,
      List<InputParameter> inputParameterList,
      InputParameterExtractorInfo inputParameterExtractorInfo);
}
