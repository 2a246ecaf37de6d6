/*
 * Holds fully-qualified annotation class names for JUnit 4, JUnit 5 and TestNG as plain strings.
 * They are grouped into sets for disabling tests and for setup and teardown hooks, and the final
 * three fields merge the per-framework sets into combined before, after and before-or-after sets.
 * Lombok's @UtilityClass makes the class final and non-instantiable.
 */
package ai.ixnevio.test.commons.constants;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TestingLibraryConstants {

    public static final String JUNIT4_DISABLE_ANNOTATION = "org.junit.Ignore";
    public static final String JUNIT5_DISABLE_ANNOTATION = "org.junit.jupiter.api.Disabled";
    /**
     * The TestNG disable name shares the simple name Ignore with JUnit 4's org.junit.Ignore, so
     * only the full name tells them apart.
     */
    public static final String TESTNG_DISABLE_ANNOTATION = "org.testng.annotations.Ignore";

    /**
     * Set.of rejects duplicate elements at class initialisation and iterates in no fixed order, so
     * only membership tests are meaningful.
     */
    public static final Set<String> DISABLE_ANNOTATION_CONSTANTS = Set.of(TESTNG_DISABLE_ANNOTATION, JUNIT4_DISABLE_ANNOTATION, JUNIT5_DISABLE_ANNOTATION);

    public static final String JUNIT5_AFTER_EACH_ANNOTATION = "org.junit.jupiter.api.AfterEach";
    public static final String JUNIT5_AFTER_ALL_ANNOTATION = "org.junit.jupiter.api.AfterAll";
    public static final Set<String> JUNIT5_AFTER_TEST_ANNOTATIONS = Set.of(JUNIT5_AFTER_EACH_ANNOTATION, JUNIT5_AFTER_ALL_ANNOTATION);

    public static final String JUNIT5_BEFORE_EACH_ANNOTATION = "org.junit.jupiter.api.BeforeEach";
    public static final String JUNIT5_BEFORE_ALL_ANNOTATION = "org.junit.jupiter.api.BeforeAll";
    public static final Set<String> JUNIT5_BEFORE_TEST_ANNOTATIONS = Set.of(JUNIT5_BEFORE_EACH_ANNOTATION, JUNIT5_BEFORE_ALL_ANNOTATION);

    public static final String JUNIT4_BEFORE_ANNOTATION = "org.junit.Before";
    public static final String JUNIT4_BEFORE_CLASS_ANNOTATION = "org.junit.BeforeClass";
    public static final Set<String> JUNIT4_BEFORE_TEST_ANNOTATIONS = Set.of(JUNIT4_BEFORE_ANNOTATION, JUNIT4_BEFORE_CLASS_ANNOTATION);

    public static final String JUNIT4_AFTER_ANNOTATION = "org.junit.After";
    public static final String JUNIT4_AFTER_CLASS_ANNOTATION = "org.junit.AfterClass";
    public static final Set<String> JUNIT4_AFTER_TEST_ANNOTATIONS = Set.of(JUNIT4_AFTER_ANNOTATION, JUNIT4_AFTER_CLASS_ANNOTATION);

    public static final String TESTNG_BEFORE_CLASS_ANNOTATION = "org.testng.annotations.BeforeClass";
    public static final String TESTNG_BEFORE_GROUPS_ANNOTATION = "org.testng.annotations.BeforeGroups";
    public static final String TESTNG_BEFORE_METHOD_ANNOTATION = "org.testng.annotations.BeforeMethod";
    public static final String TESTNG_BEFORE_SUITE_ANNOTATION = "org.testng.annotations.BeforeSuite";
    public static final String TESTNG_BEFORE_TEST_ANNOTATION = "org.testng.annotations.BeforeTest";
    /**
     * Five TestNG setup hooks, which, unlike the JUnit sets, cover the suite, test and group
     * scopes.
     */
    public static final Set<String> TESTNG_BEFORE_TEST_ANNOTATIONS = Set.of(TESTNG_BEFORE_CLASS_ANNOTATION, TESTNG_BEFORE_GROUPS_ANNOTATION,
            TESTNG_BEFORE_METHOD_ANNOTATION, TESTNG_BEFORE_SUITE_ANNOTATION, TESTNG_BEFORE_TEST_ANNOTATION);

    public static final String TESTNG_AFTER_CLASS_ANNOTATION = "org.testng.annotations.AfterClass";
    public static final String TESTNG_AFTER_GROUPS_ANNOTATION = "org.testng.annotations.AfterGroups";
    public static final String TESTNG_AFTER_METHOD_ANNOTATION = "org.testng.annotations.AfterMethod";
    public static final String TESTNG_AFTER_SUITE_ANNOTATION = "org.testng.annotations.AfterSuite";
    public static final String TESTNG_AFTER_TEST_ANNOTATION = "org.testng.annotations.AfterTest";
    public static final Set<String> TESTNG_AFTER_TEST_ANNOTATIONS = Set.of(TESTNG_AFTER_CLASS_ANNOTATION, TESTNG_AFTER_GROUPS_ANNOTATION,
            TESTNG_AFTER_METHOD_ANNOTATION, TESTNG_AFTER_SUITE_ANNOTATION, TESTNG_AFTER_TEST_ANNOTATION);

    /**
     * Combines 2 JUnit 5, 2 JUnit 4 and 5 TestNG names into 9. The qualified
     * TestingLibraryConstants prefix allows references to other fields without a forward-reference
     * compile error, so moving these fields above the sets they read would still compile but pass
     * null to addAll at class initialisation and fail.
     */
    public static final Set<String> BEFORE_TEST_ANNOTATIONS = ImmutableSet.<String> builder().addAll(TestingLibraryConstants.JUNIT5_BEFORE_TEST_ANNOTATIONS)
            .addAll(TestingLibraryConstants.JUNIT4_BEFORE_TEST_ANNOTATIONS).addAll(TestingLibraryConstants.TESTNG_BEFORE_TEST_ANNOTATIONS).build();

    /**
     * Same nine-name merge for teardown hooks. ImmutableSet keeps insertion order and drops
     * duplicates silently, unlike Set.of.
     */
    public static final Set<String> AFTER_TEST_ANNOTATIONS = ImmutableSet.<String> builder().addAll(TestingLibraryConstants.JUNIT5_AFTER_TEST_ANNOTATIONS)
            .addAll(TestingLibraryConstants.JUNIT4_AFTER_TEST_ANNOTATIONS).addAll(TestingLibraryConstants.TESTNG_AFTER_TEST_ANNOTATIONS).build();

    /**
     * All 18 setup and teardown names. It must stay below both merged sets for the same
     * initialisation-order reason.
     */
    public static final Set<String> BEFORE_AFTER_TEST_ANNOTATIONS = ImmutableSet.<String> builder().addAll(TestingLibraryConstants.BEFORE_TEST_ANNOTATIONS)
            .addAll(TestingLibraryConstants.AFTER_TEST_ANNOTATIONS).build();
}
