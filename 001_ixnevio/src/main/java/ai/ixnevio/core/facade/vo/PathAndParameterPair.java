/*
 * Links a reference path to two sets of path input parameters, current and old; all three are
 * final and set only by the constructor.
 */
package ai.ixnevio.core.facade.vo;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.model.Path;

import lombok.Getter;

@Getter
public class PathAndParameterPair {
    private final Path referencePath;
    private final PathInputParameters currentPathInputParameters;
    private final PathInputParameters oldPathInputParameters;

    public PathAndParameterPair(Path referencePath, PathInputParameters currentPathInputParameters, PathInputParameters oldPathInputParameters) {
        this.referencePath = referencePath;
        this.currentPathInputParameters = currentPathInputParameters;
        this.oldPathInputParameters = oldPathInputParameters;
    }
}
