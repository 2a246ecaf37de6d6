package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

/**
 * Base interface for handlers that reconcile a target test source with a freshly created one.
 */
public interface TestCodeReconciliator {

  /**
   * Reconciles NEW compilation unit to OLD one.
   *
   * @param sourceUnit      provides updated code (template/new code).
   * @param targetUnit      receives updates (old code).
   * @param mainType        the main type declaration in the target.
   * @param madeUpClassForK templated unit.
   */
  default void reconcile(final CompilationUnit sourceUnit, final CompilationUnit targetUnit,
      final ClassOrInterfaceDeclaration mainType, final CompilationUnit madeUpClassForK,
      final TestInputParameters existingParams, final TestInputParameters updatedParams) {
    // by default, do nothing
  }

  /**
   * Reconcile OLD compilation YAML Files with NEW compilation YAML Files.
   *
   * @param yamlCompilationUnit provides updated code (template/new code)&receives updates (old
   *                            code).
   */
  default void reconcileYaml(final CompilationUnit yamlCompilationUnit,
      final TestInputParameters existingParams, final TestInputParameters updatedParams) {
    // by default, do nothing
  }

}
