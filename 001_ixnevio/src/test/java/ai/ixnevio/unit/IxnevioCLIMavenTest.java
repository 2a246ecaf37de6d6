/*
 * Runs the Maven-config compile and executor programs on the sample project in the temporary
 * folder and checks the files they leave under .ixnevio. The first two tests start each program in
 * a child JVM whose working directory is that folder, so output is looked for there and not under
 * projectRoot. The child reads its settings from the default config path or from -D on its command
 * line. The compile stage must run before the executor, which reads the class files compile wrote
 * and the diff file.
 */
package ai.ixnevio.unit;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.unit.utils.ReadMavenConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Maven-driven programs read their settings from .ixnevio/ixnevio-maven-config.properties in the
 * working directory (or the file named by -Dixnevio.maven.config).
 */
class IxnevioCLIMavenTest {

    private static final String TEST_FILE = "app/src/test/java/demo/CalcIxnevioGeneratedTest.java";

    @TempDir
    Path dir;

    @AfterEach
    void clearConfigProperty() {
        // Only the parameterized test sets this property in this JVM. If it were left set, later
        // in-process runs would read the previous test's config file.
        System.clearProperty(ReadMavenConfig.CONFIG_FILE_PROPERTY);
    }

    @Test
    void compileAndExecutorRunTheClassesOfTheDiffFileWithTheSettingsOfTheConfigFile() throws Exception {
        SampleProject project = SampleProject.write(dir);
        Path testFile = project.write(TEST_FILE, SampleProject.CALC_TEST);
        // The diff file lists classes one per line; here demo.Calc is the only one, followed by an
        // empty line.
        project.write(".ixnevio/app_diff.txt", "demo.Calc\n\n");
        project.write(ReadMavenConfig.DEFAULT_CONFIG_FILE, """
                projectRoot=%s
                moduleName=app
                testingFramework=JUnit5
                testingFrameworkVersion=5.11
                testJavaSrcDir=%s
                sourceBranch=feature
                targetBranch=main
                runTestForAllClasses=false
                ixnevioCliStatus=IXNEVIO_TEST_COMPILATION
                """.formatted(project.module, project.module.resolve("src/test/java")));

        SampleProject.Run compile = project.run(IxnevioCLICompileMaven.class, Map.of(), List.of());
        assertThat(compile.exitCode()).as(compile.output()).isZero();
        // The compile stage exits zero and writes the class file, although brokenTest calls
        // Calc.subtract, which the sample's Calc lacks.
        assertThat(dir.resolve(".ixnevio/cli/demo/CalcIxnevioGeneratedTest.class")).exists();

        // a failed test ends the executor with a nonzero status, after its results are written
        SampleProject.Run execute = project.run(IxnevioCLIExecutorMaven.class, Map.of(), List.of());
        assertThat(execute.exitCode()).as(execute.output()).isNotZero();
        // clampTest expects 7, but clamp(9, 4) returns max, which is 4, so the executor records it
        // as failed.
        assertThat(Files.readString(dir.resolve(".ixnevio/test_execution_result.yaml")))
                .contains("methodName: \"clampTest\"", "status: \"failed\"");
        // The executor also edits the test source. The pattern accepts @Disabled with or without
        // parentheses, then whitespace, then @Test and the method.
        assertThat(Files.readString(testFile)).containsPattern("@Disabled(\\(\\))?\\s+@Test\\s+void clampTest");
    }

    @Test
    void codelessCompileFindsTheClassesInTheCodelessYamlFiles() throws Exception {
        SampleProject project = SampleProject.write(dir);
        project.write(".ixnevio/cliCodelessTests/demo/CalcIxnevioGeneratedTest.java", SampleProject.CALC_TEST);
        project.write("app/src/test/resources/ixnevio/demo/CalcCodeless.yaml", "class: demo.Calc\nmethods: []\n");
        // A second YAML names demo.Other, for which no test source exists. The compile must still
        // exit zero and write no class for it.
        project.write("app/src/test/resources/ixnevio/notes.yaml", "class: demo.Other\n");
        Path config = project.write("maven.properties", """
                projectRoot=%s
                moduleName=app
                testingFramework=JUnit5
                testingFrameworkVersion=5.11
                testJavaSrcDir=src/test/java
                ixnevioCliStatus=IXNEVIO_TEST_COMPILATION
                testResourceDir=%s
                """.formatted(dir, project.module.resolve("src/test/resources")));

        SampleProject.Run compile = project.run(IxnevioCLICompileMavenCodeless.class, Map.of(),
                List.of("-D" + ReadMavenConfig.CONFIG_FILE_PROPERTY + "=" + config));

        assertThat(compile.exitCode()).as(compile.output()).isZero();
        assertThat(dir.resolve(".ixnevio/cli/demo/CalcIxnevioGeneratedTest.class")).exists();
        assertThat(dir.resolve(".ixnevio/cli/demo/OtherIxnevioGeneratedTest.class")).doesNotExist();
    }

    @ParameterizedTest
    @ValueSource(classes = {IxnevioCLICompileMaven.class, IxnevioCLIExecutorMaven.class,
            IxnevioCLICompileMavenCodeless.class, IxnevioCLIExecutorMavenCodeless.class})
    void aConfigFileWithAnotherNumberOfSettingsOnlyLogsTheExpectedOnes(Class<?> program) throws Exception {
        Path config = Files.writeString(dir.resolve("maven.properties"), """
                projectRoot=%s
                moduleName=app
                testingFramework=JUnit5
                testingFrameworkVersion=5.11
                testJavaSrcDir=src/test/java
                sourceBranch=feature
                targetBranch=main
                runTestForAllClasses=false
                """.formatted(dir));
        System.setProperty(ReadMavenConfig.CONFIG_FILE_PROPERTY, config.toString());

        // main is called in this JVM so that it sees the property set above. An exception from
        // main would surface as InvocationTargetException and fail the test.
        program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);

        // The eight settings leave out ixnevioCliStatus, which both compile configs carry. With
        // this config, no program may create .ixnevio under projectRoot.
        assertThat(dir.resolve(".ixnevio")).doesNotExist();
    }
}
