/*
 * Chooses a test template from the requested unit-test library and from whether the class under
 * test is a controller. JUnit 4 and JUnit 5 each have a Spring Web MVC variant for controllers and
 * a Mockito variant otherwise; TestNG has a single template and ignores the flag.
 */
package ai.ixnevio.core.generator.template.factory;

import ai.ixnevio.core.generator.template.MockitoJavaJUnit5TestTemplate;
import ai.ixnevio.core.generator.template.MockitoJavaJunit4TestTemplate;
import ai.ixnevio.core.generator.template.SpringWebMvcJavaJUnit4TestTemplate;
import ai.ixnevio.core.generator.template.SpringWebMvcJavaJUnit5TestTemplate;
import ai.ixnevio.core.generator.template.TestNgJavaTestTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

public class TestTemplateFactory {

    /**
     * Each call returns a new template instance; for example, JUNIT_5 with isController true gives
     * SpringWebMvcJavaJUnit5TestTemplate.
     */
    public TestTemplate create(UnitTestLibraryTemplate templateName, boolean isController){
        TestTemplate template;
        switch (templateName) {
            case JUNIT_5 -> template = createJUnit5Template(isController);
            case JUNIT_4 -> template = createJUnit4Template(isController);
            case TEST_NG -> template = new TestNgJavaTestTemplate();
            // Any enum constant without a case here fails with IllegalStateException; a null
            // templateName throws NullPointerException from the switch itself.
            default -> throw new IllegalStateException("Unexpected value: " + templateName);
        }
        return template;
    }

    private TestTemplate createJUnit5Template(boolean isController) {
        return isController ? new SpringWebMvcJavaJUnit5TestTemplate() : new MockitoJavaJUnit5TestTemplate();
    }

    private TestTemplate createJUnit4Template(boolean isController) {
        return isController ? new SpringWebMvcJavaJUnit4TestTemplate() : new MockitoJavaJunit4TestTemplate();
    }
}
