/*
 * Adds an assert-statement hook to the shared test renderer. When a verified dependency's path is
 * flagged as needing a real call, it first registers a Mockito atLeast import. It then hands the
 * statement to the subclass's renderStatementBody.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.ImportManager;

/**
 * Renderer to write statements according to the base template specified
 */
public abstract class BaseStatementRenderer extends AbstractTestRenderer {

  protected BaseStatementRenderer(ClassLoader classLoader, TestTemplate testTemplate,
      TestOutputData generationContext) {
    super(classLoader, testTemplate, generationContext);
  }

  @Override
  public String renderAssertStatement(StateData stateData) {

    if (stateData instanceof VerifiedDependencyStateData verifyStateData) {
      // Only a path that is present in the map with a true flag triggers the import; an absent
      // path or a false flag renders without it.
      if (this.generationContext.getNeedsRealCallByPathIdentifierMap()
          .containsKey(verifyStateData.getPathIdentifier())
          && this.generationContext.getNeedsRealCallByPathIdentifierMap()
          .get(verifyStateData.getPathIdentifier())) {
        new ImportManager(this.classLoader).addStatement("org.mockito.Mockito", "atLeast",
            this.generationContext);
      }
    }

    return renderStatementBody(stateData);
  }

  protected abstract String renderStatementBody(StateData stateData);
}
