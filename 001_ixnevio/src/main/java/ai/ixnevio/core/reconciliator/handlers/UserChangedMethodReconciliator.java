package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.JavaParserHashUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.template.factory.TestTemplateFactory;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;
import ai.ixnevio.core.reconciliator.handlers.util.ReconciliatorConstants;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class UserChangedMethodReconciliator implements TestCodeReconciliator {
  private final TestTemplate testTemplate;

  public UserChangedMethodReconciliator(UnitTestLibraryTemplate template, TestType testType) {
    // The template supplies the disabled annotation used below. The flag selects the
    // integration-test variant.
    this.testTemplate = new TestTemplateFactory().create(template, testType == TestType.INTEGRATION_TEST);
  }

  @Override
  public void reconcile(
      CompilationUnit oldTestFile,
      CompilationUnit newTestFile,
      ClassOrInterfaceDeclaration classDeclaration,
      CompilationUnit finalCompilationUnit,
      TestInputParameters currentTestInputParams,
      TestInputParameters savedTestInputParams) {
    List<MethodDeclaration> oldMethods = ReconciliatorUtil.getMethods(oldTestFile);
    // Keyed by test path name. A null parameter set gives an empty map, so every lookup returns
    // null.
    Map<String, String> oldPathNameMethodFingerprintMap =
        getPathNameMethodFingerprintMap(savedTestInputParams);
    Map<String, String> currentPathNameMethodFingerprintMap =
        getPathNameMethodFingerprintMap(currentTestInputParams);
    Map<String, PathInputParameters> currentPathNamePIPMap =
        getPathNamePathInputParameterMap(currentTestInputParams);
    // If the final unit has two methods with the same name, such as overloads, the first one is
    // kept.
    Map<String, MethodDeclaration> newMethodMap =
        ReconciliatorUtil.getMethods(finalCompilationUnit).stream()
            .collect(
                Collectors.toMap(
                    NodeWithSimpleName::getNameAsString,
                    MethodDeclaration::asMethodDeclaration,
                    (first, second) -> first));
    Map<String, MethodDeclaration> oldGeneratedTestMethodsMapBasedOnPathIdentifier =
        ReconciliatorUtil.getGeneratedTestMethodsMapBasedOnPathIdentifier(oldMethods);
    // check if any old method's body has been changed by user, if it has then make sure the
    // changes are copied over to new test file
    for (Map.Entry<String, MethodDeclaration> entry :
        oldGeneratedTestMethodsMapBasedOnPathIdentifier.entrySet()) {

      MethodDeclaration method = entry.getValue();
      String pathIdentifier = entry.getKey();
      Comment comment = method.getComment().orElse(null);
      // For a particular path the new method is renamed to the old method's name (a method is
      // uniquely identified by its path), so that replacing the new method with the old one
      // does not leave duplicate methods with different names inside the test file.
      MethodDeclaration methodDeclaration = getMethodDeclaration(newMethodMap, pathIdentifier);

      // The comment must exist because the stored hash is read from it. Fingerprints are looked up
      // by the new method's name, before it is renamed.
      if (comment != null && methodDeclaration != null
          && Objects.equals(
              oldPathNameMethodFingerprintMap.get(methodDeclaration.getNameAsString()),
              currentPathNameMethodFingerprintMap.get(methodDeclaration.getNameAsString()))) {
        /* The old and new instruction fingerprints of the tested method must match: if the
        instruction graph (including downstream methods) has changed, the old test is not kept
        and the newly generated one is used instead.
        */
        int hashIndex = comment.asString().indexOf("hash: ");

        // Compared before setName, which makes both names equal.
        boolean isMethodNameChanged = !Objects.equals(methodDeclaration.getNameAsString(),method.getNameAsString());
        // Captured before renaming, because the path parameters are keyed by the new name.
        String pathNameKey = methodDeclaration.getNameAsString();
        // The rename applies even when the old body is not restored below.
        methodDeclaration.setName(method.getName());

        int commentLength = comment.asString().length();
        // At least 32 characters must follow "hash: ", or the substring would overrun. For
        // example, length 60 with the marker at 10 leaves 60 - 10 - 6 = 44.
        if (hashIndex != -1 && (commentLength - hashIndex - "hash: ".length()) >= ReconciliatorConstants.MD5_HASH_CHARS_SIZE) {
          String currentHashOfOldMethod = JavaParserHashUtil.getMethodDeclarationHash(method);
          hashIndex += "hash: ".length();
          String lastComputedHashOfOldMethod =
              comment.asString().substring(hashIndex, hashIndex + ReconciliatorConstants.MD5_HASH_CHARS_SIZE).trim();
          // Only a non-disabled old method qualifies. It must also have been edited since its hash
          // was recorded, or the newly generated method must be disabled.
          if (method.getAnnotationByName(getDisabledAnnotation()).isEmpty() && (!Objects.equals(
              currentHashOfOldMethod, lastComputedHashOfOldMethod) || methodDeclaration.getAnnotationByName(getDisabledAnnotation()).isPresent())) {
            // This condition means user has changed the body
            // The old method is kept unless the user updated the disabled status and the path
            // is still disabled
            PathInputParameters currentPIP = currentPathNamePIPMap.get(pathNameKey);
            // The old body is kept unless the name changed, or the user changed the disabled
            // status and the path is still disabled.
            if (!isMethodNameChanged && (currentPIP == null || !currentPIP.isDisabledStatusUpdatedByUser() || !currentPIP.isDisabled())) {
              TypeDeclaration<?> typeDeclaration =
                  ReconciliatorUtil.getTypeDeclaration(finalCompilationUnit);
              // A clone is inserted so the old file's tree keeps its own node.
              typeDeclaration.replace(methodDeclaration, method.clone());
            }

          }
        }
      }
    }
  }

  /**
   * Matches by exact name first, then by a name whose createUuid equals the identifier. Returns
   * null if neither matches.
   */
  private static MethodDeclaration getMethodDeclaration(
      Map<String, MethodDeclaration> newMethodMap, String pathIdentifier) {
    if (newMethodMap.containsKey(pathIdentifier)) {
      return newMethodMap.get(pathIdentifier);
    }
    for (Map.Entry<String, MethodDeclaration> entry : newMethodMap.entrySet()) {
      String key = entry.getKey();
      if (Objects.equals(TestInputsExtractorUtil.createUuid(key), pathIdentifier)) {
        return entry.getValue();
      }
    }
    return null;
  }

  /**
   * Annotations are matched by simple class name, taken from the template's annotation class.
   */
  private String getDisabledAnnotation() {
    return ClassUtil.extractClassName(this.testTemplate.disabledAnnotation());
  }

  private Map<String, String> getPathNameMethodFingerprintMap(
      TestInputParameters testInputParameters) {
    if (testInputParameters == null) {
      return Collections.emptyMap();
    }

    // toMap throws if two paths share a test path name.
    return testInputParameters.getMethods().stream()
        .flatMap(
            mip ->
                mip.getPaths().stream()
                    .map(
                        path ->
                            Map.entry(
                                path.getTestPathName(),
                                mip.getMethod().getInstructionFingerprint())))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private Map<String, PathInputParameters> getPathNamePathInputParameterMap(TestInputParameters testInputParameters) {
    if (testInputParameters == null) {
      return Collections.emptyMap();
    }
    return testInputParameters.getMethods().stream()
            .flatMap(
                    mip ->
                            mip.getPaths().stream()
                                    .map(
                                            path ->
                                                    Map.entry(path.getTestPathName(), path)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
