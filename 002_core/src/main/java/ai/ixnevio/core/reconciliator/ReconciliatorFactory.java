package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.reconciliator.handlers.AnnotationsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.CommentsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.DisabledAnnotationReconciliator;
import ai.ixnevio.core.reconciliator.handlers.FieldsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.ImportsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.JUnit4HooksReconciliator;
import ai.ixnevio.core.reconciliator.handlers.JUnit5HooksReconciliator;
import ai.ixnevio.core.reconciliator.handlers.MethodsReconciliator;
import ai.ixnevio.core.reconciliator.handlers.NestedClassesReconciliator;
import ai.ixnevio.core.reconciliator.handlers.YamlPathReconciliator;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and configures all of the {@link TestCodeReconciliator} instances under test code to
 * their correct order of execution.
 */
public final class ReconciliatorFactory {

  private ReconciliatorFactory() {
    // Throwing also blocks instantiation through reflection.
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * Builds the full list of handlers for test code reconciliation, including the hooks handler
   * for the given template.
   *
   * @return handlers in execution order.
   */
  public static List<TestCodeReconciliator> createHandlers(final UnitTestLibraryTemplate template) {
    // Order is the execution order used by CompositeReconciliator; moving a handler changes what
    // later handlers see.
    final List<TestCodeReconciliator> handlers = new ArrayList<>();
    handlers.add(new ImportsReconciliator());
    handlers.add(new CommentsReconciliator());
    handlers.add(new MethodsReconciliator());
    handlers.add(new FieldsReconciliator());
    handlers.add(new AnnotationsReconciliator());
    handlers.add(new DisabledAnnotationReconciliator());
    handlers.add(new NestedClassesReconciliator());

    // Only JUnit 4 and 5 get a hooks handler; any other template value produces the list without
    // one.
    switch (template) {
      case JUNIT_5 -> handlers.add(new JUnit5HooksReconciliator());
      case JUNIT_4 -> handlers.add(new JUnit4HooksReconciliator());
    }
    return handlers;
  }

  public static List<TestCodeReconciliator> createYamlHandlers() {
    // Immutable single-element list; callers cannot append handlers to it.
    return List.of(new YamlPathReconciliator());
  }
}
