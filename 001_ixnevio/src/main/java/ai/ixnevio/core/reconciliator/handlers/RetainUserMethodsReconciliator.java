/*
 * Merges the methods of an old test class and a newly generated one into the given class
 * declaration, keeping methods the user kept in the old file. One LinkedHashMap keyed by method
 * name is shared by every step. When saved input parameters exist, loadMethodOrder first reserves
 * names with null values, so insertion order fixes the output order, because later puts never move
 * a key. Old methods are added next, then new methods overwrite old ones of the same name. Only
 * non-null entries reach the class, so reserved names that never get a method drop out.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class RetainUserMethodsReconciliator implements TestCodeReconciliator {

  /** {@inheritDoc} */
  @Override
  public void reconcile(
          CompilationUnit oldTestFile,
          CompilationUnit newTestFile,
          ClassOrInterfaceDeclaration classDeclaration,
          CompilationUnit finalCompilationUnit,
          TestInputParameters currentTestInputParams,
          TestInputParameters savedTestInputParams) {

    // Retrieve the list of methods from the new test file
    List<MethodDeclaration> newTestMethods = ReconciliatorUtil.getMethods(newTestFile);

    // Retrieve the list of methods from the old test file and create a modifiable copy
    List<MethodDeclaration> oldTestMethods =
      new ArrayList<>(ReconciliatorUtil.getMethods(oldTestFile));

    // Create a map to store methods by their names for uniqueness
    Map<String, MethodDeclaration> methodsMapByName = new LinkedHashMap<>();
    // Without saved parameters nothing is reserved, so the output lists old methods first, then
    // new-only methods in their file order.
    if(savedTestInputParams != null){
      loadMethodOrder(methodsMapByName, currentTestInputParams, savedTestInputParams, newTestFile, oldTestFile);
    }
    // Add unique methods from the old test file to the map
    addUniqueMethodsToMap(oldTestMethods,null, methodsMapByName, true);

    // Add unique methods from the new test file to the map, avoiding duplicates
    addUniqueMethodsToMap(newTestMethods, oldTestMethods, methodsMapByName, false);

    // Add the collected methods to the class declaration
    methodsMapByName.values().stream().filter(Objects::nonNull).forEach(classDeclaration::addMember);

  }

  // Reserves the method names in the map's insertion order, which fixes the final method order
  private static void loadMethodOrder(Map<String, MethodDeclaration> methodsMapByName,
                                      TestInputParameters currentTestInputParams,
                                      TestInputParameters savedTestInputParams,
                                      CompilationUnit newTestFile,
                                      CompilationUnit oldTestFile) {

    // Setup methods found in the new file are reserved first, then teardown methods, so they come
    // ahead of every test in the final class.
    List<MethodDeclaration> beforeMethods = ClassMethodReconciliator.getMethodsWithAnnotations(newTestFile,
            Arrays.asList("BeforeAll", "BeforeEach", "Before", "BeforeClass"));

    List<MethodDeclaration> afterMethods = ClassMethodReconciliator.getMethodsWithAnnotations(newTestFile,
            Arrays.asList("AfterAll", "AfterEach", "After", "AfterClass"));

    beforeMethods.forEach(methodDeclaration -> methodsMapByName.put(methodDeclaration.getNameAsString(),null));
    afterMethods.forEach(methodDeclaration -> methodsMapByName.put(methodDeclaration.getNameAsString(),null));
    // A name already reserved above keeps its earlier position, since putting an existing
    // LinkedHashMap key again does not move it.
    oldTestFile.getTypes().get(0).getMethods().forEach(methodDeclaration -> methodsMapByName.put(methodDeclaration.getNameAsString(),null));
    // Path names from the saved parameters, then the current ones, come last, so a path that is
    // new in this run lands after all known methods.
    savedTestInputParams.getMethods().stream().flatMap(methodInputParameters -> methodInputParameters.getPaths().stream())
            .forEach(pathInputParameters -> methodsMapByName.put(pathInputParameters.getTestPathName(), null));
    currentTestInputParams.getMethods().stream().flatMap(methodInputParameters -> methodInputParameters.getPaths().stream())
            .forEach(pathInputParameters -> methodsMapByName.put(pathInputParameters.getTestPathName(), null));

  }

  /**
   * Called twice by reconcile: first with the old methods and isOld true, then with the new
   * methods, the old list as other and isOld false. That order matters because it lets new methods
   * overwrite old ones with the same name.
   */
  public static void addUniqueMethodsToMap(
          List<MethodDeclaration> methods, List<MethodDeclaration> other,
          Map<String, MethodDeclaration> methodsMapByName, boolean isOld) {
    if (isOld){
      oldMethodRecon(methods, methodsMapByName);
    } else {
      newMethodRecon(methods, other, methodsMapByName);
    }
  }

  private static void newMethodRecon(List<MethodDeclaration> methods, List<MethodDeclaration> other, Map<String, MethodDeclaration> methodsMapByName) {
    methods.forEach(
            methodDeclaration -> {
              // For example copyOfTestFoo becomes TestFoo once the six-character prefix is cut.
              // The old TestFoo is then put back into the map even if oldMethodRecon skipped it,
              // and the new method is stored under its own copyOf name.
              if (methodDeclaration.getNameAsString().startsWith("copyOf")){
                var copiedMethodName = methodDeclaration.getNameAsString().substring(6);
                other.stream().filter(oldMethodDeclaration -> oldMethodDeclaration.getNameAsString().equals(copiedMethodName)).findFirst()
                        .ifPresent(declaration -> methodsMapByName.put(declaration.getNameAsString(), declaration));
              }
              methodsMapByName.put(methodDeclaration.getNameAsString(), methodDeclaration);
            });
  }

  private static void oldMethodRecon(List<MethodDeclaration> methods, Map<String, MethodDeclaration> methodsMapByName) {
    methods.forEach(
            methodDeclaration -> {
              var comment = methodDeclaration.getComment();
              if (comment.isPresent()) {
                // An old method is kept only if its comment has no brace pair on one line, such as
                // {abc} or even {}. The lazy dot does not cross line ends, so braces split across
                // lines do not count.
                Pattern pattern = Pattern.compile("\\{(.*?)}");
                Matcher matcher = pattern.matcher(comment.get().getContent());
                if (!matcher.find()) {
                  methodsMapByName.put(methodDeclaration.getNameAsString(), methodDeclaration);
                }
              } else {
                methodsMapByName.put(methodDeclaration.getNameAsString(), methodDeclaration);
              }
            });
  }
}
