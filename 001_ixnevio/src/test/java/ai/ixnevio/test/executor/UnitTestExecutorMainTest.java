/*
 * Runs UnitTestExecutorMain on a generated test file: it compiles the file into .ixnevio/cli,
 * comments out lines that do not compile, runs the tests, marks failing tests @Disabled, and
 * writes the results to YAML. The main path is checked end to end on a sample project. Two edge
 * cases are also covered: fewer than four arguments produce no output, and an unsupported
 * framework is rejected after compiling.
 */
package ai.ixnevio.test.executor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ai.ixnevio.test.executor.exception.UnsupportedUnitTestExecutionPlatformException;
import ai.ixnevio.unit.SampleProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnitTestExecutorMainTest {

    private static final String TEST_CLASS = "demo.CalcIxnevioGeneratedTest";

    @TempDir
    Path dir;

    @Test
    void compilesCommentsOutWhatFailsToCompileRunsDisablesTheFailingTestAndWritesTheResults() throws Exception {
        SampleProject project = SampleProject.write(dir);
        Path testFile = project.write("app/src/test/java/demo/CalcIxnevioGeneratedTest.java", SampleProject.CALC_TEST);

        // The arguments are the project root, the framework name, the test file and the fully
        // qualified test class.
        SampleProject.Run run = project.run(UnitTestExecutorMain.class, Map.of(), List.of(),
                project.root.toString(), "JUnit5", testFile.toString(), TEST_CLASS);

        // On failure, shows the program's output with the assertion.
        assertThat(run.exitCode()).as(run.output()).isZero();
        assertThat(project.root.resolve(".ixnevio/cli/demo/CalcIxnevioGeneratedTest.class")).exists();
        String test = Files.readString(testFile);
        // The subtract call is expected to be commented out rather than deleted, with any spacing
        // after the slashes.
        assertThat(test).containsPattern("//\\s*new Calc\\(\\)\\.subtract\\(1, 2\\);");
        // Only the failing clampTest is disabled. addTest stays enabled, and both tests appear in
        // the results with both statuses.
        assertThat(test).containsPattern("@Disabled(\\(\\))?\\s+@Test\\s+void clampTest\\(\\)");
        assertThat(test).doesNotContainPattern("@Disabled(\\(\\))?\\s+@Test\\s+void addTest\\(\\)");
        assertThat(Files.readString(project.root.resolve(".ixnevio/test_execution_result.yaml")))
                .contains("methodName: \"addTest\"", "methodName: \"clampTest\"", "status: \"failed\"",
                        "status: \"successful\"");
    }

    @Test
    void fewerThanFourArgumentsDoNothing() throws Exception {
        // Three arguments are one too few. The run must return without creating the .ixnevio
        // folder.
        UnitTestExecutorMain.main(new String[] {dir.toString(), "JUnit5", "Missing.java"});

        assertThat(dir.resolve(".ixnevio")).doesNotExist();
    }

    @Test
    void anUnknownFrameworkStopsAfterCompiling() throws Exception {
        Path testFile = dir.resolve("demo/PlainIxnevioGeneratedTest.java");
        Files.createDirectories(testFile.getParent());
        Files.writeString(testFile, """
                package demo;

                class PlainIxnevioGeneratedTest {
                    @org.junit.jupiter.api.Test
                    void passes() {
                    }
                }
                """);

        // TestNG is not supported, and the exception escapes main. The compiled class is already
        // there, so compilation runs before the framework is checked.
        assertThrows(UnsupportedUnitTestExecutionPlatformException.class, () -> UnitTestExecutorMain.main(
                new String[] {dir.toString(), "TestNG", testFile.toString(), "demo.PlainIxnevioGeneratedTest"}));
        assertThat(dir.resolve(".ixnevio/cli/demo/PlainIxnevioGeneratedTest.class")).exists();
    }
}
