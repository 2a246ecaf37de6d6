/*
 * Checks how the command-line starts react to bad input: too few arguments, an unknown stage in
 * the codeless run, and an unknown test framework in the test generator. In each case the test
 * checks that nothing was written, or that the run failed with the expected exception. Starts are
 * called through main directly, or run through SampleProject when an exit code and output are
 * needed.
 */
package ai.ixnevio.unit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.ixnevio.stubs.CreditServerStub;
import ai.ixnevio.test.generator.UnitTestGeneratorMain;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * How the starts treat a wrong argument count, an unknown stage and an unknown framework.
 */
class CliStartErrorsTest {

    @TempDir
    Path dir;

    static Stream<Arguments> shortArgumentLists() {
        // Pairs each start with an argument count that the test treats as too few for it.
        return Stream.of(
                Arguments.of(IxnevioCLITestGenerator.class, 8),
                Arguments.of(IxnevioCLITestGeneratorCodeless.class, 6),
                Arguments.of(YamlGenerator.class, 2),
                Arguments.of(UnitTestGeneratorMain.class, 4));
    }

    @ParameterizedTest
    @MethodSource("shortArgumentLists")
    void tooFewArgumentsOnlyLogTheExpectedOnes(Class<?> program, int count) throws Exception {
        String[] args = new String[count];
        // Every argument points to dir/x, so any use of the arguments as a path would show up as
        // that file.
        Arrays.fill(args, dir.resolve("x").toString());

        // main is static, so the receiver is null. The cast to Object passes the array as one
        // argument instead of spreading it over varargs.
        program.getMethod("main", String[].class).invoke(null, (Object) args);

        assertThat(dir.resolve("x")).doesNotExist();
        assertThat(dir.resolve(".ixnevio")).doesNotExist();
    }

    @Test
    void theEditorExtensionEntryNeedsAllSevenArguments() {
        // This start does not check the count first, so two arguments fail with an index error
        // instead of a log line.
        assertThatThrownBy(() -> IxnevioTestGeneratorForVsCodeExtension.main(new String[] {dir.toString(), "app"}))
                .isInstanceOf(ArrayIndexOutOfBoundsException.class);
    }

    @Test
    void theCodelessRunWritesNoTestForAnUnknownStage() throws Exception {
        SampleProject project = SampleProject.write(dir);
        // Two getParent calls go from the YAML file up past demo to app/src/test/resources.
        Path resources = project.write("app/src/test/resources/demo/CalcCodeless.yaml",
                SampleProject.CALC_CODELESS_YAML).getParent().getParent();

        // The arguments are the root, the module, the framework, the version, the test source
        // folder, the stage name and the resources folder. No codeless test folder may appear for
        // the stage IXNEVIO_TEST_DEPLOYMENT.
        IxnevioCLITestGeneratorCodeless.main(new String[] {dir.toString(), "app", "JUnit5", "5.11", "src/test/java",
                "IXNEVIO_TEST_DEPLOYMENT", resources.toString()});

        assertThat(dir.resolve(".ixnevio/cliCodelessTests")).doesNotExist();
    }

    @Test
    void theTestGeneratorFailsOnAnUnknownFramework() throws Exception {
        SampleProject project = SampleProject.write(dir);
        Path yaml = project.write("app/src/test/resources/demo/CalcCodeless.yaml", SampleProject.CALC_CODELESS_YAML);
        Path testFile = dir.resolve("CalcIxnevioGeneratedTest.java");

        // One credit and the API key let the licence check pass, so the run fails on the
        // framework, not on the licence. try-with-resources stops the stub.
        try (CreditServerStub creditServer = CreditServerStub.start(CreditServerStub.DEFAULT_PORT)) {
            creditServer.setCredits(1);
            SampleProject.Run run = project.run(UnitTestGeneratorMain.class,
                    Map.of("IXNEVIO_CLI_API_KEY", "test-api-key"), List.of(),
                    dir.toString(), "Spock", yaml.toString(), "1.0", testFile.toString());

            assertThat(run.exitCode()).isNotZero();
            assertThat(run.output()).contains("UnsupportedTestingFrameworkException");
        }
        // The failure happens before any output is written.
        assertThat(testFile).doesNotExist();
    }
}
