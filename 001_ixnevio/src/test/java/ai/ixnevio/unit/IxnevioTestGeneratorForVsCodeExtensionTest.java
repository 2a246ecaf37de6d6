package ai.ixnevio.unit;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.stubs.CreditServerStub;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor extension's entry for one class, stage by stage, with the project's class path handed over
 * in IXNEVIO_COMPILE_CLASSPATH / IXNEVIO_EXECUTE_CLASSPATH (not on the JVM's class path).
 */
class IxnevioTestGeneratorForVsCodeExtensionTest {

    @TempDir
    Path dir;

    /** Runs the three stages for one class of the sample project, with one credit given; returns the test sources. */
    private Path runAllStages(String className) throws Exception {
        SampleProject project = SampleProject.write(dir);
        Path jar = project.writeCliJar();
        Path testSources = dir.resolve("app/src/test/java");
        Map<String, String> env = Map.of(
                "IXNEVIO_CLI_API_KEY", "test-api-key",
                "IXNEVIO_JAR_ABS_CLASSPATH", jar.toString(),
                "IXNEVIO_COMPILE_CLASSPATH", project.projectClassPath(),
                "IXNEVIO_EXECUTE_CLASSPATH", project.projectClassPath());

        try (CreditServerStub creditServer = CreditServerStub.start(CreditServerStub.DEFAULT_PORT)) {
            creditServer.setCredits(1);
            for (String stage : List.of("IXNEVIO_TEST_GENERATION", "IXNEVIO_TEST_COMPILATION", "IXNEVIO_TEST_EXECUTION")) {
                SampleProject.Run run = project.run(false, IxnevioTestGeneratorForVsCodeExtension.class, env, List.of(),
                        dir.toString(), "app", "JUnit5", "5.11", testSources.toString(), className, stage);
                assertThat(run.exitCode()).as(stage + "\n" + run.output()).isZero();
            }
        }
        return testSources;
    }

    @Test
    void generatesCompilesAndRunsTheTestOfOneClass() throws Exception {
        Path testSources = runAllStages("demo.Calc");

        assertThat(dir.resolve(".ixnevio/demo/CalcInputParameters.yaml")).exists();
        assertThat(testSources.resolve("demo/CalcIxnevioGeneratedTest.java")).content()
                .contains("class CalcIxnevioGeneratedTest");
        assertThat(dir.resolve(".ixnevio/cli/demo/CalcIxnevioGeneratedTest.class")).exists();
        assertThat(dir.resolve(".ixnevio/test_execution_result.yaml")).content()
                .contains("className: \"demo.CalcIxnevioGeneratedTest\"");
    }

    @Test
    void aMessageBuiltByConcatenationIsExpectedWithItsArgumentAndTheGeneratedTestPasses() throws Exception {
        Path testSources = runAllStages("demo.Box");

        assertThat(testSources.resolve("demo/BoxIxnevioGeneratedTest.java")).content()
                .containsPattern("\"not enough room: -?\\d+\"").doesNotContain("\u0001");
        assertThat(dir.resolve(".ixnevio/test_execution_result.yaml")).content()
                .contains("methodName: \"takeWhen").doesNotContain("failed");
    }
}
