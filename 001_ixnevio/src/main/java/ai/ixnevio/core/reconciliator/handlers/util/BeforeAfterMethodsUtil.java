/*
 * Maps each unit-test library template to the simple annotation names that mark setup and teardown
 * methods in that framework. Both lookups return shared lists built by List.of, which cannot be
 * modified. The switch expressions have no default branch, so a null template throws a
 * NullPointerException, and adding an enum constant breaks compilation until a branch is added
 * here.
 */
package ai.ixnevio.core.reconciliator.handlers.util;

import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class BeforeAfterMethodsUtil {

    private final List<String> JUNIT4_BEFORE_METHODS = List.of("Before", "BeforeClass");
    private final List<String> JUNIT4_AFTER_METHODS = List.of("After", "AfterClass");
    private final List<String> JUNIT5_BEFORE_METHODS = List.of("BeforeAll", "BeforeEach");
    private final List<String> JUNIT5_AFTER_METHODS = List.of("AfterAll", "AfterEach");
    /**
     * TestNG's BeforeClass and AfterClass names are the same as JUnit 4's, so a name alone does
     * not identify the framework.
     */
    private final List<String> TEST_NG_BEFORE_METHODS = List.of("BeforeTest", "BeforeSuite", "BeforeClass", "BeforeMethod");
    private final List<String> TEST_NG_AFTER_METHODS = List.of("AfterTest", "AfterSuite", "AfterClass", "AfterMethod");

    public List<String> getBeforeMethods(UnitTestLibraryTemplate template) {
        return switch (template) {
            case JUNIT_4 -> JUNIT4_BEFORE_METHODS;
            case JUNIT_5 -> JUNIT5_BEFORE_METHODS;
            case TEST_NG -> TEST_NG_BEFORE_METHODS;
        };
    }

    public List<String> getAfterMethods(UnitTestLibraryTemplate template) {
        return switch (template) {
            case JUNIT_4 -> JUNIT4_AFTER_METHODS;
            case JUNIT_5 -> JUNIT5_AFTER_METHODS;
            case TEST_NG -> TEST_NG_AFTER_METHODS;
        };
    }

}
