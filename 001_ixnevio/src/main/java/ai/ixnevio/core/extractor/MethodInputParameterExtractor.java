/*
 * Turns a MethodWithPaths into MethodInputParameters. Paths that end in an exercised catch block
 * are dropped. If more than one path remains, the result is null. The remaining path goes through
 * PathInputParameterExtractor, and the result is built only if that path yields a method under
 * test.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MethodInputParameterExtractor {
  private final ClassModel testClassModel;
  private final ClassModel sourceClassModel;

  public MethodInputParameters extract(MethodWithPaths methodWithPaths, boolean isDisabledMethod) {
    List<PathInputParameters> pathInputParameters = new ArrayList<>();
    //paths which end with an exercised catch-block are skipped
    List<Path> paths = methodWithPaths.getPaths().stream()
            .filter(path -> path.getCatchBlockExercised() == null)
            .toList();
    //only methods with at most one remaining path are handled
    if (paths.size() > 1) { return null; }
    // Runs at most once because of the size check. It returns null when there are no paths, when
    // creation of the path extractor fails, or when the extractor reports no method under test; in
    // that last case the parameters just added are discarded.
    for (Path path : paths) {
      var optionalCreator = PathInputParameterExtractor.create(testClassModel, sourceClassModel,
              path);
      if (optionalCreator.isEmpty()) { continue; }

      var pathInputParameterExtractor = optionalCreator.get();
      pathInputParameters.add(pathInputParameterExtractor.extract(isDisabledMethod));
      var methodCallInfo = pathInputParameterExtractor.getMethodUnderTest();
      if (methodCallInfo != null) {
        return new MethodInputParameters(
                TestInputsExtractorUtil.createMethodInfo(methodCallInfo, methodWithPaths.getInstructionFingerprint()),
                pathInputParameters);
      }
    }
    return null;
  }
}
