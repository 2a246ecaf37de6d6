package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.List;

/**
 * Applies an ordered list of {@link  TestCodeReconciliator}s to the given
 * units.
 */
public class CompositeReconciliator {

  private final List<TestCodeReconciliator> reconciliators;

  public CompositeReconciliator(final List<TestCodeReconciliator> reconciliators) {
    this.reconciliators = reconciliators;
  }

  /**
   * Executes each handler in order, reconciling NEW code into OLD code
   *
   * @param type            the main type declaration.
   * @param finalCompilationUnit templated unit.
   */
  public void reconcile(final CompilationUnit sourceUnit, final CompilationUnit targetUnit,
      final ClassOrInterfaceDeclaration type, final CompilationUnit finalCompilationUnit,
      final TestInputParameters existingParams, final TestInputParameters updatedParams) {
    // Handlers run strictly in list order and all receive the same unit objects, so each sees
    // whatever earlier handlers left in them.
    reconciliators
        .forEach(reconciliator -> reconciliator.reconcile(targetUnit, sourceUnit, type,
            finalCompilationUnit, existingParams, updatedParams));
  }

  /**
   * Executes each handler in order, reconciling.
   *
   * @param yamlCompilationUnit provides updated yaml code (template/new code)&receives updates
   *                            (old code).
   */
  public void reconcileYaml(final CompilationUnit yamlCompilationUnit,
      final TestInputParameters existingParams, final TestInputParameters updatedParams) {
    // The single YAML unit serves as both source and target for every handler, in list order.
    reconciliators
        .forEach(
            reconciliator -> reconciliator.reconcileYaml(yamlCompilationUnit, existingParams,
                updatedParams));
  }

}
