/*
 * Pairs a source-code method signature with its path and parameter pairs; both are set once in the
 * constructor and read through Lombok getters.
 */
package ai.ixnevio.core.facade.vo;

import java.util.List;

import lombok.Getter;

@Getter
public class MethodAndPathsPair {
    private final String sourceCodeMethodSignature;
    private final List<PathAndParameterPair> pathInputParameters;

    public MethodAndPathsPair(String sourceCodeMethodSignature, List<PathAndParameterPair> pathInputParameters) {
        this.sourceCodeMethodSignature = sourceCodeMethodSignature;
        this.pathInputParameters = pathInputParameters;
    }
}
