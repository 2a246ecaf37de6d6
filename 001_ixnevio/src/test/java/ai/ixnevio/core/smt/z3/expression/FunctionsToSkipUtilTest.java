/*
 * Runs the rules of FunctionsToSkipUtil on sample classes, method names, access flags and argument
 * counts, and checks each verdict. A call can be skipped as harmful or harmless, be unsolvable
 * because it reads the clock or randomness, get no dependency call, or be left to a mock. Each
 * case is one CSV row or one assertion, so a changed rule shows up as a named failing row. The
 * setup installs a project context with default settings before each test, and the teardown
 * removes it afterwards.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.settings.MockPreferences;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.smt.z3.Z3TestSupport;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil.SpecialCheckReturnType;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The rules that decide which calls the solver skips, treats as harmful, cannot solve or leaves to
 * a mock.
 */
class FunctionsToSkipUtilTest {

    @BeforeEach
    void setUp() {
        // The rules read project settings through the context, so the mock test below can only
        // widen them after this call.
        Z3TestSupport.setProjectContext();
    }

    @AfterEach
    void tearDown() {
        // Clears the context set in setUp so no project id or settings carry over into the next
        // test.
        ExecutionContextHolder.remove();
    }

    private static StackValue receiver(String className) {
        // Builds the receiver with its ASM type made from the internal name, so "java.lang.Thread"
        // becomes java/lang/Thread.
        return new StackValue(Type.getObjectType(className.replace('.', '/')), className, null, "ref");
    }

    /**
     * Per the rows, a rule matches through the type hierarchy. ThreadPoolExecutor is matched by a
     * rule on a class it extends, and IllegalStateException by one on Throwable. A class that
     * cannot be loaded gives NOT_MATCHED rather than an error.
     */
    @ParameterizedTest(name = "{0}.{1} on an instance -> {2}")
    @CsvSource({
            "java.lang.Thread, start, MATCHED_HARMFUL",
            "java.util.concurrent.ThreadPoolExecutor, shutdown, MATCHED_HARMFUL",   // subclass of a rule class
            "java.io.PrintStream, println, MATCHED_NOT_HARMFUL",
            "java.lang.IllegalStateException, printStackTrace, MATCHED_NOT_HARMFUL", // inherited from Throwable
            "java.util.logging.Logger, info, MATCHED_NOT_HARMFUL",                   // '*' rule
            "java.lang.Thread, notify, MATCHED_NOT_HARMFUL",
            "java.lang.String, length, NOT_MATCHED",
            "com.acme.NotOnClasspath, start, NOT_MATCHED"
    })
    void callsOnObjectsToSkip(String className, String method, SpecialCheckReturnType expected) {
        assertThat(FunctionsToSkipUtil.functionToSkip(receiver(className), method)).isEqualTo(expected);
    }

    /**
     * Static rules are keyed by class and method name. The same class can give different verdicts:
     * exit on System is harmful, while currentTimeMillis is not skipped here.
     */
    @ParameterizedTest(name = "{0}.{1} static -> {2}")
    @CsvSource({
            "java.lang.System, exit, MATCHED_HARMFUL",
            "java.nio.file.Files, delete, MATCHED_HARMFUL",
            "java.nio.file.Files, createTempFile, MATCHED_NOT_HARMFUL",
            "java.lang.Thread, sleep, MATCHED_NOT_HARMFUL",
            "java.lang.System, currentTimeMillis, NOT_MATCHED",
            "java.lang.Math, max, NOT_MATCHED"
    })
    void staticCallsToSkip(String className, String method, SpecialCheckReturnType expected) {
        assertThat(FunctionsToSkipUtil.functionStaticToSkip(className, method)).isEqualTo(expected);
    }

    /**
     * System.currentTimeMillis is not skipped in the static test above but counts as unsolvable
     * here. The two checks are separate lists.
     */
    @ParameterizedTest(name = "{0}.{1} static={2} -> {3}")
    @CsvSource({
            "java.lang.System, currentTimeMillis, true, MATCHED_NOT_HARMFUL",
            "java.time.LocalDate, now, true, MATCHED_NOT_HARMFUL",
            "java.time.LocalDate, of, true, NOT_MATCHED",
            "java.util.Random, nextInt, false, MATCHED_NOT_HARMFUL",
            "java.security.SecureRandom, nextInt, false, MATCHED_NOT_HARMFUL",
            "java.time.Clock, getZone, false, NOT_MATCHED"
    })
    void unsolvableCallsDependOnClockOrRandomness(String className, String method, boolean isStatic,
                                                  SpecialCheckReturnType expected) {
        // Static rows go to the name-based check, and instance rows to the check that takes a
        // receiver.
        SpecialCheckReturnType actual = isStatic
                ? FunctionsToSkipUtil.functionStaticUnsolvable(className, method)
                : FunctionsToSkipUtil.functionUnsolvable(receiver(className), method);
        assertThat(actual).isEqualTo(expected);
    }

    /**
     * A missing receiver must give NOT_MATCHED instead of throwing, both for the skip check and
     * for the mock check.
     */
    @Test
    void nullReceiverMatchesNothing() {
        assertThat(FunctionsToSkipUtil.functionToSkip(null, "start")).isEqualTo(SpecialCheckReturnType.NOT_MATCHED);
        assertThat(FunctionsToSkipUtil.functionToMock(null, "start")).isEqualTo(SpecialCheckReturnType.NOT_MATCHED);
    }

    /**
     * Among these rows, only flags that combine private and static give true. Synthetic alone
     * (4097) or private alone (2) is not enough.
     */
    @ParameterizedTest(name = "access {0} ignored: {1}")
    @CsvSource({
            "4106, true",   // private static synthetic (lambda body)
            "4097, false",  // public synthetic
            "10, true",     // private static
            "2, false",     // private instance
            "9, false"      // public static
    })
    void hiddenAccessGetsNoDependency(int access, boolean ignored) {
        assertThat(FunctionsToSkipUtil.isAccessToIgnoreCreationOfDependencyCall(access)).isEqualTo(ignored);
    }

    /**
     * Both the name and the argument count must match a method of java.lang.Object. For example,
     * equals with 1 argument and wait with 2 match, but equals with 2 and hashCode with 1 do not.
     */
    @ParameterizedTest(name = "{0}/{1} is an Object method: {2}")
    @CsvSource({
            "toString, 0, true",
            "equals, 1, true",
            "equals, 2, false",
            "wait, 2, true",
            "hashCode, 1, false",
            "compute, 0, false"
    })
    void objectMethodsGetNoDependency(String method, int argsCount, boolean ignored) {
        assertThat(FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(method, argsCount, "com.acme.Service"))
                .isEqualTo(ignored);
    }

    /**
     * Collections, logging types, enums and arrays get no dependency call. A class of this
     * project's own code still gets one.
     */
    @ParameterizedTest(name = "{0} ignored: {1}")
    @CsvSource({
            "java.util.ArrayList, true",
            "org.slf4j.Logger, true",          // default package not to mock
            "java.time.DayOfWeek, true",       // enum
            "int[], true",
            "ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtilTest, false"
    })
    void classesWithoutDependencies(String className, boolean ignored) {
        assertThat(FunctionsToSkipUtil.isClassToIgnoreCreationOfDependencyCall(className)).isEqualTo(ignored);
    }

    /**
     * The decision here rests on the Value passed in, not on the owner: the same owner and method
     * give true for an ARRAY value and false for an OBJECT value.
     */
    @Test
    void callOnAnArrayReceiverGetsNoDependency() {
        StackValue owner = receiver(FunctionsToSkipUtilTest.class.getName());
        Value arrayValue = new Value(IxnevioType.ARRAY, "java.lang.String[]");
        Value objectValue = new Value(IxnevioType.OBJECT, FunctionsToSkipUtilTest.class.getName());

        assertThat(FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(owner, arrayValue, "compute",
                Opcodes.ACC_PUBLIC, 0, "com.acme.Target")).isTrue();
        assertThat(FunctionsToSkipUtil.isMethodToIgnoreCreationOfDependencyCall(owner, objectValue, "compute",
                Opcodes.ACC_PUBLIC, 0, "com.acme.Target")).isFalse();
    }

    @Test
    void classesOfPackagesToMockAreLeftToTheMock() {
        // Replaces the default configuration from setUp with one whose second set lists
        // "ai.ixnevio.core.smt" as a package to mock. This covers the package of this test class.
        ProjectConfigurationProvider.getInstance().add(Z3TestSupport.PROJECT_ID,
                new ProjectConfiguration(null, new MockPreferences(Set.of(), Set.of("ai.ixnevio.core.smt"))));
        StackValue owner = receiver(FunctionsToSkipUtilTest.class.getName());
        Value ownerValue = new Value(IxnevioType.OBJECT, FunctionsToSkipUtilTest.class.getName());

        assertThat(FunctionsToSkipUtil.functionToMock(owner, "compute")).isEqualTo(SpecialCheckReturnType.MATCHED_NOT_HARMFUL);
        // A receiver outside the listed package is not left to the mock.
        assertThat(FunctionsToSkipUtil.functionToMock(receiver("com.acme.Service"), "compute"))
                .isEqualTo(SpecialCheckReturnType.NOT_MATCHED);
        // A public instance method of a class in a mocked package can be stubbed.
        assertThat(FunctionsToSkipUtil.isCaseThatNeedsMockAndItIsPossible(owner, ownerValue, "compute", Opcodes.ACC_PUBLIC, 0))
                .isTrue();
        // a static method cannot be stubbed on the mock
        assertThat(FunctionsToSkipUtil.isCaseThatNeedsMockAndItIsPossible(owner, ownerValue, "compute",
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, 0)).isFalse();
    }

    /**
     * A JDK class cannot be mocked even with public static access (9). A project class cannot be
     * mocked only when the method is private static (10).
     */
    @ParameterizedTest(name = "{0} access {1} impossible to mock: {2}")
    @CsvSource({
            "java.lang.System, 9, true",
            "com.acme.Service, 10, true",
            "com.acme.Service, 9, false"
    })
    void staticMethodsThatCannotBeMocked(String className, int access, boolean impossible) {
        assertThat(FunctionsToSkipUtil.isStaticMethodImpossibleToMock(className, access)).isEqualTo(impossible);
    }
}
