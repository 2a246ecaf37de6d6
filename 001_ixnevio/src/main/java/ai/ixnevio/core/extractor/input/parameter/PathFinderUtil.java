/*
 * Finds a path within a parsed class by method signature and then test path name, taking the first
 * match at each step.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;

import java.util.NoSuchElementException;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PathFinderUtil {

  public static Path findReferencePath(ClassModel classModel, String sourceCodeMethodSignature, String testPathName) {
    MethodWithPaths methodWithPaths = classModel.getMethods().stream()
        .filter(m -> m.getInfo().getSourceCodeSignature().equals(sourceCodeMethodSignature))
        .findFirst().orElseThrow();
    return methodWithPaths.getPaths().stream()
        .filter(p -> p.getTestPathName().equals(testPathName))
        .findFirst().orElseThrow(
            () -> new NoSuchElementException("No path found matching the given parameters.")
        );
  }
}
