/*
 * Pairs each framework with a template name and the suffix used for generated test file names. The
 * codeless suffix is derived from that suffix.
 */
package ai.ixnevio.test.commons.platform;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum UnitTestLibraryTemplate {
    JUNIT_4("MockitoJavaJUnit4Template", "SapientGeneratedJunit4Test"), JUNIT_5("MockitoJavaJUnit5Template", "IxnevioGeneratedTest"), TEST_NG("TestNgTemplate",
            "IxnevioGeneratedTestNgTest");

    public static final String CODELESS_TEST_SUFFIX = "CodelessTest";

    public final String templateName;
    public final String testFileNameSuffix;

    /**
     * Replaces only the last "Test". For example, IxnevioGeneratedTestNgTest becomes
     * IxnevioGeneratedTestNgCodelessTest. A suffix with no "Test" is returned unchanged.
     */
    public String getCodelessTestFileNameSuffix() {
        int testIndex = testFileNameSuffix.lastIndexOf("Test");
        if (testIndex != -1) {
            // For JUNIT_5, IxnevioGeneratedTest loses its trailing Test and becomes
            // IxnevioGeneratedCodelessTest.
            return testFileNameSuffix.substring(0, testIndex) + CODELESS_TEST_SUFFIX;
        }

        return testFileNameSuffix;
    }
}
