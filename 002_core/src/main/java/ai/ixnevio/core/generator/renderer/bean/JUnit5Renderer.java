/*
 * Renders tests in JUnit 5 form. Statement bodies go through TestBodyGenerator.renderStatement,
 * renderTests and renderDisabledTests add before-each and after-each methods, and the test and
 * disabled annotations use the org.junit.jupiter.api names.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.TestBodyGenerator;

/**
 * Inherits from BaseStatementRenderer the atLeast import for verified dependencies that are
 * flagged as needing a real call.
 */
public class JUnit5Renderer extends BaseStatementRenderer {

  public JUnit5Renderer(ClassLoader classLoader, TestTemplate testTemplate, TestOutputData generationContext) {
    super(classLoader, testTemplate, generationContext);
  }

  @Override
  protected String renderStatementBody(StateData stateData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    // Calls renderStatement, whereas JUnit4Renderer calls renderTestStatement for the same state
    // data.
    return testBodyGenerator.renderStatement(stateData, this, this.generationContext);
  }

  @Override
  public String getTestAnnotation() {
    return "org.junit.jupiter.api.Test";
  }

  @Override
  public String getIgnoreAnnotation() {
    return "org.junit.jupiter.api.Disabled";
  }

  @Override
  public void renderTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    testBodyGenerator.addBeforeEachMethod(this, testOutputData);
  }

  @Override
  public void renderDisabledTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    testBodyGenerator.addAfterEachMethod(this, testOutputData);
  }

}
