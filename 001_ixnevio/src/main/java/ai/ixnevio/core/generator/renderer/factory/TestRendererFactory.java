/*
 * Picks the renderer for one generated test class from the library template and the integration
 * flag. The matching test template is built first and handed to whichever renderer is chosen.
 * JUnit 4 and JUnit 5 get the Spring Web MVC renderer when the flag is set and their plain
 * renderer otherwise. TestNG always gets the TestNG renderer, and there the flag only affects the
 * template.
 */
package ai.ixnevio.core.generator.renderer.factory;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.renderer.bean.Junit4TestRenderer;
import ai.ixnevio.core.generator.renderer.bean.Junit5TestRenderer;
import ai.ixnevio.core.generator.renderer.bean.SpringWebMvcMockitoJunit5TestRenderer;
import ai.ixnevio.core.generator.renderer.bean.TestNgTestRenderer;
import ai.ixnevio.core.generator.renderer.bean.TestRenderer;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.template.factory.TestTemplateFactory;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TestRendererFactory {
    public static AbstractTestRenderer get(final String testClassName, final UnitTestLibraryTemplate unitTestLibraryTemplate, final TestLibraryVersion testLibraryVersion, final TestOutputData outputData, final boolean isIntegrationTest) {
        // The template is created once, before the switch, from the same template and flag. Each
        // branch passes that single instance to its renderer constructor.
        final TestTemplate template = new TestTemplateFactory().create(unitTestLibraryTemplate, isIntegrationTest);
        final TestRenderer renderer;
        switch (unitTestLibraryTemplate) {
            case JUNIT_4:
                // With the integration flag set, JUnit 4 also gets the Spring Web MVC renderer,
                // which writes JUnit 5 annotations.
                renderer = isIntegrationTest ?
                        new SpringWebMvcMockitoJunit5TestRenderer(testClassName, template, testLibraryVersion, outputData) :
                        new Junit4TestRenderer(testClassName, template, testLibraryVersion, outputData);
                break;
            case JUNIT_5:
                renderer = isIntegrationTest ?
                        new SpringWebMvcMockitoJunit5TestRenderer(testClassName, template, testLibraryVersion, outputData) :
                        new Junit5TestRenderer(testClassName, template, testLibraryVersion, outputData);
                break;
            case TEST_NG:
                renderer = new TestNgTestRenderer(testClassName, template, testLibraryVersion, outputData);
                break;
            // Only reached for enum constants not listed above. The exception message names the
            // unexpected value.
            default:
                throw new IllegalStateException("Unexpected value: " + unitTestLibraryTemplate);
        }
        return renderer;
    }
}
