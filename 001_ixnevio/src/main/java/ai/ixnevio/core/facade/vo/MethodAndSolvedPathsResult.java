/*
 * Pairs a method signature with a list of path input parameters, fixed at construction; the list
 * reference is stored as given, so the caller shares it.
 */
package ai.ixnevio.core.facade.vo;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;

import java.util.List;

import lombok.Getter;

@Getter
public class MethodAndSolvedPathsResult {
    private final String methodSignature;
    private final List<PathInputParameters> pathInputParameters;

    public MethodAndSolvedPathsResult(String methodSignature, List<PathInputParameters> pathInputParameters) {
        this.methodSignature = methodSignature;
        this.pathInputParameters = pathInputParameters;
    }
}
