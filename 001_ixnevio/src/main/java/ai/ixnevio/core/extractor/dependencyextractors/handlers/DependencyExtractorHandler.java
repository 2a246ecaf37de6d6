/*
 * Contract for handling one dependency, given the fields and input parameters selected for
 * programming plus the extractor info.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;

import java.util.List;

public interface DependencyExtractorHandler {
    void handleDependency(List<InputParameter> fieldsToProgram, List<InputParameter> inputParamsToProgram,
                          InputParameterExtractorInfo inputParameterExtractorInfo);
}
