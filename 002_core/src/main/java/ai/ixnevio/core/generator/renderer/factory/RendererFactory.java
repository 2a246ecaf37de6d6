/*
 * Maps a unit test library template choice to a concrete renderer: a template is loaded through
 * TestTemplateFactory with the given class loader, then the matching renderer is built with that
 * same class loader, the template and the output data it will write into. The class holds no state
 * and only offers the static createRenderer.
 */
package ai.ixnevio.core.generator.renderer.factory;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.renderer.bean.JUnit4Renderer;
import ai.ixnevio.core.generator.renderer.bean.JUnit5Renderer;
import ai.ixnevio.core.generator.renderer.bean.SpringMvcJUnit4Renderer;
import ai.ixnevio.core.generator.renderer.bean.SpringMvcJUnit5Renderer;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.template.factory.TestTemplateFactory;

public final class RendererFactory {

    /**
     * Calling the private constructor, even by reflection, throws, so no instance can exist.
     */
    private RendererFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static AbstractRenderer createRenderer(ClassLoader classLoader, UnitTestLibraryTemplate templateType,
                                                  TestOutputData testOutputData) {
        TestTemplateFactory testTemplateFactory = new TestTemplateFactory(classLoader);
        // The template is created before the switch, so any failure inside createTemplate surfaces
        // before a renderer is chosen.
        TestTemplate testTemplate = testTemplateFactory.createTemplate(templateType);

        AbstractTestRenderer renderer;
        switch (templateType) {
            case JUNIT_4:
                renderer = new JUnit4Renderer(classLoader, testTemplate, testOutputData);
                break;
            case JUNIT_5:
                renderer = new JUnit5Renderer(classLoader, testTemplate, testOutputData);
                break;
            case SPRING_MVC_JUNIT5:
                renderer = new SpringMvcJUnit5Renderer(classLoader, testTemplate, testOutputData);
                break;
            case SPRING_MVC_JUNIT4:
                renderer = new SpringMvcJUnit4Renderer(classLoader, testTemplate, testOutputData);
                break;
            default:
                // Reached only by a constant not listed above; it throws rather than returning
                // null.
                throw new IncompatibleClassChangeError();
        }
        return renderer;
    }

}
