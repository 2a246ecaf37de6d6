/*
 * Runs the two single-step programs on a sample project against a credit server stub, and checks
 * the files each writes. YamlGenerator solves one class and writes its input-parameter YAML.
 * UnitTestGeneratorMain turns one codeless YAML, or a folder of them, into JUnit 5 test classes.
 * Before each test, a stub with one credit starts on the default port; after each test it is
 * closed so the next test can start it again.
 */
package ai.ixnevio.unit;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.stubs.CreditServerStub;
import ai.ixnevio.test.generator.UnitTestGeneratorMain;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two single-step programs: input-parameter YAML for one class (YamlGenerator) and a test class from
 * a YAML (UnitTestGeneratorMain). Both start only with a licence that has credits.
 */
class GenerationProgramsTest {

    /**
     * Passed into the environment of each run so the programs reach the credit check with a key.
     */
    private static final Map<String, String> API_KEY = Map.of("IXNEVIO_CLI_API_KEY", "test-api-key");

    @TempDir
    Path dir;

    private CreditServerStub creditServer;
    private SampleProject project;

    @BeforeEach
    void setUp() throws Exception {
        // A stub per test on a fixed port, so tearDown must close it before the next setUp binds
        // the port again.
        creditServer = CreditServerStub.start(CreditServerStub.DEFAULT_PORT);
        creditServer.setCredits(1);
        project = SampleProject.write(dir);
    }

    @AfterEach
    void tearDown() {
        creditServer.close();
    }

    @Test
    void yamlGeneratorWritesTheInputParametersOfTheClassSolvedWithZ3() throws Exception {
        // The program is expected to leave libz3.so under .ixnevio/extractedLibs, and the final
        // assertion checks it.
        project.writeCliJar();

        // The arguments are the project root, the class to solve and the module folder.
        SampleProject.Run run = project.run(YamlGenerator.class, API_KEY, List.of(),
                dir.toString(), "demo.Calc", project.module.toString());

        assertThat(run.exitCode()).as(run.output()).isZero();
        // The YAML must name the class and both of its methods, add and clamp.
        assertThat(dir.resolve(".ixnevio/demo/CalcInputParameters.yaml")).content()
                .contains("demo.Calc", "add", "clamp");
        assertThat(dir.resolve(".ixnevio/extractedLibs/libz3.so")).exists();
    }

    @Test
    void unitTestGeneratorWritesAJUnit5TestFromTheYaml() throws Exception {
        Path yaml = project.write("app/src/test/resources/demo/CalcCodeless.yaml", SampleProject.CALC_CODELESS_YAML);
        Path testFile = dir.resolve("app/src/test/java/demo/CalcIxnevioGeneratedTest.java");

        // The arguments are the root, the framework, the YAML, the framework version and the
        // output test file.
        SampleProject.Run run = project.run(UnitTestGeneratorMain.class, API_KEY, List.of(),
                dir.toString(), "JUnit5", yaml.toString(), "5.11", testFile.toString());

        assertThat(run.exitCode()).as(run.output()).isZero();
        assertThat(testFile).content()
                .contains("package demo;", "class CalcIxnevioGeneratedTest", "org.junit.jupiter.api.Test", "add(");
    }

    @Test
    void unitTestGeneratorWritesOneTestFilePerClassOfAYamlFolder() throws Exception {
        project.write("app/src/test/resources/demo/CalcCodeless.yaml", SampleProject.CALC_CODELESS_YAML);
        // Derives a second class from the Calc YAML by renaming Calc to Box and replacing the add
        // signature with take(int amount).
        project.write("app/src/test/resources/demo/BoxCodeless.yaml", SampleProject.CALC_CODELESS_YAML
                .replace("Calc", "Box").replace("add(int a, int b): int result", "take(int amount): int result"));
        Path testDir = dir.resolve("app/src/test/java/demo");

        // Passes the YAML folder instead of one file, and only the Calc test path. The Box test is
        // expected next to it, under a name built from its class.
        SampleProject.Run run = project.run(UnitTestGeneratorMain.class, API_KEY, List.of(), dir.toString(), "JUnit5",
                dir.resolve("app/src/test/resources/demo").toString(), "5.11",
                testDir.resolve("CalcIxnevioGeneratedTest.java").toString());

        assertThat(run.exitCode()).as(run.output()).isZero();
        assertThat(testDir.resolve("CalcIxnevioGeneratedTest.java")).content().contains("class CalcIxnevioGeneratedTest");
        assertThat(testDir.resolve("BoxIxnevioGeneratedTest.java")).content().contains("class BoxIxnevioGeneratedTest");
    }
}
