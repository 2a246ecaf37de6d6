package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.statements.bean.StateData;

/**
 * Renderer interface that all renderers need to implement
 */
public interface Renderer {

  /**
   * One-time class-level hook; implementations may add imports, annotations and fields to the
   * class declaration.
   */
  void renderInitial();

  String renderImportStatements(StateData stateData);

  String renderBeforeOrAfterEachStatement(StateData stateData);

  String renderMockFields(StateData stateData);

  String renderTarget(StateData target);

  String renderAssertStatement(StateData stateData);

  /**
   * Implementations may return null and work on the class declaration instead.
   */
  String renderExceptionThrownStatement(StateData exceptionThrownStateData);

  String renderMockVariable(StateData mockVariableStatement);

  String renderWhenStatement(StateData stateData);

  String renderObjectCreationStatement(StateData stateData);

  String renderTryCatchStatement(StateData tryCatchStatementStateData);

  /**
   * Code to run after all test methods
   *
   * @param testGenerationData the test generation data
   */
  void renderAfterAllMethod(TestGenerationData testGenerationData);

  /**
   * Returns a fully qualified annotation name rather than annotation source.
   */
  String getTestAnnotation();

  String getIgnoreAnnotation();

}
