/*
 * Runs IxnevioCLITestGeneratorCodeless three times in child JVMs, once per stage, with the same
 * positional arguments: root, module, framework, version, test source folder, stage and resource
 * folder. The stages share nothing but files, so their order matters. Generation writes the test
 * source under .ixnevio/cliCodelessTests, compilation writes the class under .ixnevio/cli, and
 * execution writes the result YAML.
 */
package ai.ixnevio.unit;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The codeless CI run: tests from hand-written codeless YAML, then compiled and run, stage by stage. It
 * needs no licence.
 */
class IxnevioCLITestGeneratorCodelessTest {

    @TempDir
    Path dir;

    @Test
    void generatesCompilesAndRunsTheTestOfEachCodelessYaml() throws Exception {
        SampleProject project = SampleProject.write(dir);
        // Two getParent calls go from demo/CalcCodeless.yaml up to app/src/test/resources, the
        // folder above the package.
        Path resources = project.write("app/src/test/resources/demo/CalcCodeless.yaml",
                SampleProject.CALC_CODELESS_YAML).getParent().getParent();
        Path testFile = dir.resolve(".ixnevio/cliCodelessTests/demo/CalcIxnevioGeneratedTest.java");

        for (String stage : List.of("IXNEVIO_TEST_GENERATION", "IXNEVIO_TEST_COMPILATION", "IXNEVIO_TEST_EXECUTION")) {
            SampleProject.Run run = project.run(IxnevioCLITestGeneratorCodeless.class, Map.of(), List.of(),
                    dir.toString(), "app", "JUnit5", "5.11", "src/test/java", stage, resources.toString());
            assertThat(run.exitCode()).as(stage + "\n" + run.output()).isZero();
        }

        assertThat(testFile).content().contains("class CalcIxnevioGeneratedTest");
        assertThat(dir.resolve(".ixnevio/cli/demo/CalcIxnevioGeneratedTest.class")).exists();
        // The YAML expects add(2, 3) to be 5, which holds.
        assertThat(dir.resolve(".ixnevio/test_execution_result.yaml")).content()
                .contains("className: \"demo.CalcIxnevioGeneratedTest\"", "status: \"successful\"")
                .doesNotContain("status: \"failed\"");
    }
}
