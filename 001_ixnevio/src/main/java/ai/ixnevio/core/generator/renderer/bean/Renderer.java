/*
 * Callbacks that statement objects invoke to render themselves. Most take one piece of state data
 * and return rendered text, while renderInitial and renderAfterAllMethod add class-level content
 * and getTestAnnotation names the test annotation.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.statements.bean.StateData;

public interface Renderer {

    String renderImportStatements(StateData data);

    void renderInitial();

    String renderBeforeOrAfterEachStatement(StateData data);

    String renderMockFields(StateData data);

    String renderTarget(StateData data);

    String renderAssertStatement(StateData data);

    String renderExceptionThrownStatement(StateData data);

    String renderMockVariable(StateData data);

    String renderWhenStatement(StateData data);

    String renderObjectCreationStatement(StateData data);

    String renderTryCatchStatement(StateData data);

    void renderAfterAllMethod(TestGenerationData inputData);

    String getTestAnnotation();

}
