/*
 * Lists the four supported test styles, each pairing the template name that a template class
 * returns from getName with a test-file-name suffix string.
 */
package ai.ixnevio.core.generator.template;

public enum UnitTestLibraryTemplate {
    JUNIT_4("MockitoJavaJUnit4Template", "SapientGeneratedJunit4Test"),
    JUNIT_5("MockitoJavaJUnit5Template", "IxnevioGeneratedTest"),
    SPRING_MVC_JUNIT5("SpringWebMvcMockitoJavaJUnit5Template", "IxnevioGeneratedWebMvcTest"),
    SPRING_MVC_JUNIT4("SpringWebMvcMockitoJavaJUnit4Template", "SapientGeneratedJunit4WebMvcTest");

    /**
     * Public and final, so it can be read directly as well as through the getters.
     */
    public final String templateName;
    public final String testFileNameSuffix;

    public String getTemplateName() {
        return templateName;
    }

    public String getTestFileNameSuffix() {
        return testFileNameSuffix;
    }

    UnitTestLibraryTemplate(String templateName, String testFileNameSuffix) {
        this.templateName = templateName;
        this.testFileNameSuffix = testFileNameSuffix;
    }
}
