/*
 * JUnit 5 renderer that differs from the shared JUnit base by its Jupiter Test, BeforeEach and
 * AfterEach annotation names, its assert rendering and an initial class setup step.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;

import lombok.EqualsAndHashCode;

/**
 * The type Junit 5 test renderer.
 */

@EqualsAndHashCode(callSuper = false)
public class Junit5TestRenderer extends OnlyJunitTestRenderer {

    public Junit5TestRenderer(String testClassName, TestTemplate template, TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        super(testClassName, template, testLibraryVersion, outputData);
    }

    @Override
    protected String renderSpecificAssertStatementForJunitRenderer(StateData data) {
        // Shares its assert rendering with the Spring Web MVC and TestNG renderers through one
        // RenderUtil method.
        return RenderUtil.renderAssertForJunit5AndSpringWebMvcAndTestNg(data, this, outputData);
    }

    @Override
    public void renderInitial() {
        // Initial setup depends on whether the configured library version supports thread-mode
        // settings; RenderUtil receives that flag and decides what to add.
        RenderUtil.renderInitialForJunit5(outputData, testLibraryVersion.isJunit5WithThreadModeSupport());
    }

    @Override
    public String getTestAnnotation() {
        return "org.junit.jupiter.api.Test";
    }

    @Override
    public void createBeforeEachMethod(TestOutputData outputData) {
        RenderUtil.renderBeforeEachForJunit5(this, outputData, "org.junit.jupiter.api.BeforeEach");
    }

    @Override
    public void createAfterEachMethod(TestOutputData outputData) {
        RenderUtil.renderAfterEachForJunit5(this, outputData, "org.junit.jupiter.api.AfterEach");
    }

}
