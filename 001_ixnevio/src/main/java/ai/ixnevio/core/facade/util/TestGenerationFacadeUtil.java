/*
 * Collects, across all methods of a test input, the test path names of paths not marked as solved
 * by the prover.
 */
package ai.ixnevio.core.facade.util;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TestGenerationFacadeUtil {

    public static List<String> getTestsNotSolvedByProver(TestInputParameters currentInputParameters) {
        // Methods are flattened into their paths in order, and Stream.toList returns an
        // unmodifiable list; a method with no paths contributes nothing.
        return currentInputParameters.getMethods().stream().flatMap(
                        method -> method.getPaths().stream()).filter(path -> !path.isProblemWasSolvedByProver())
                .map(PathInputParameters::getTestPathName).toList();
    }

}
