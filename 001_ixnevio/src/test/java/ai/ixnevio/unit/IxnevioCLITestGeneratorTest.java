/*
 * Builds a git repository in the temporary folder whose feature branch adds the module's sources
 * over main. Each test runs IxnevioCLITestGenerator against it in a child JVM and checks what it
 * writes and which consumed-credit counts reach the credit server. The server's licence check
 * answers with the credits a test sets, zero by default. Branches are passed by name, and
 * remoteRef writes matching refs under refs/remotes/origin without any remote being configured.
 */
package ai.ixnevio.unit;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.stubs.CreditServerStub;
import ai.ixnevio.unit.service.GetGitDiffForPackageServiceImpl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The git-diff CI run behind the usage-credit check: the branch "feature" adds demo.Calc and demo.Box
 * (compiled) and demo.Ghost (not compiled, so its YAML fails) over "main". The credit server stand-in
 * answers no credits unless the test sets them.
 */
class IxnevioCLITestGeneratorTest {

    /**
     * SampleProject.run removes any inherited IXNEVIO_CLI_API_KEY before adding this map, so the
     * child sees only this key.
     */
    private static final Map<String, String> API_KEY = Map.of("IXNEVIO_CLI_API_KEY", "test-api-key");

    @TempDir
    Path dir;

    private CreditServerStub creditServer;
    private SampleProject project;

    @BeforeEach
    void setUp() throws Exception {
        // The server binds the fixed default port, so tearDown must stop it before the next setUp
        // binds the same port again.
        creditServer = CreditServerStub.start(CreditServerStub.DEFAULT_PORT);
        project = SampleProject.write(dir);
        // Ghost is written after SampleProject.write compiled Calc and Box, so it has source but
        // no class file.
        project.write("app/src/main/java/demo/Ghost.java", "package demo;\n\npublic class Ghost {\n}\n");
        project.writeCliJar();
        try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
            project.write("README.md", "sample\n");
            git.add().addFilepattern("README.md").call();
            // The base commit holds only README.md; origin/main points at it.
            remoteRef(git, "main", git.commit().setMessage("base").setAuthor("t", "t@t").setCommitter("t", "t@t").call());
            git.checkout().setCreateBranch(true).setName("feature").call();
            // Stages all of app/src, Ghost included, so the feature commit adds three classes.
            git.add().addFilepattern("app/src").call();
            remoteRef(git, "feature", git.commit().setMessage("feature").setAuthor("t", "t@t").setCommitter("t", "t@t").call());
        }
    }

    @AfterEach
    void tearDown() {
        creditServer.close();
    }

    /**
     * forceUpdate sets the ref to the commit whatever it held before, and creates it when absent.
     */
    private static void remoteRef(Git git, String branch, RevCommit commit) throws Exception {
        RefUpdate update = git.getRepository().updateRef("refs/remotes/origin/" + branch);
        update.setNewObjectId(commit);
        update.forceUpdate();
    }

    private SampleProject.Run run(String stage) throws Exception {
        // Positional arguments: root, module, framework, version, absolute test source folder,
        // source branch, target branch, "false" and the stage.
        return project.run(IxnevioCLITestGenerator.class, API_KEY, List.of(), dir.toString(), "app", "JUnit5",
                "5.11", dir.resolve("app/src/test/java").toString(), "feature", "main", "false", stage);
    }

    private Path generatedTest(String simpleName) {
        return dir.resolve("app/src/test/java/demo/" + simpleName + "IxnevioGeneratedTest.java");
    }

    @Test
    void anUnpaidLicenceStopsTheRunBeforeAnyGeneration() throws Exception {
        SampleProject.Run run = run("IXNEVIO_TEST_GENERATION");

        // With no credits the run still exits zero. Only the printed message shows that it
        // stopped, and no consumed count is sent.
        assertThat(run.exitCode()).as(run.output()).isZero();
        assertThat(run.output()).contains("CI Test generation aborted");
        assertThat(dir.resolve(".ixnevio/demo/CalcInputParameters.yaml")).doesNotExist();
        assertThat(generatedTest("Calc")).doesNotExist();
        assertThat(creditServer.consumedCredits()).isEmpty();
    }

    @Test
    void withCreditsEachClassGetsItsYamlAndTestForOneCreditAndAClassWhoseYamlFailsIsDropped() throws Exception {
        creditServer.setCredits(5);

        SampleProject.Run run = run("IXNEVIO_TEST_GENERATION");

        assertThat(run.exitCode()).as(run.output()).isZero();
        assertThat(dir.resolve(".ixnevio/demo/CalcInputParameters.yaml")).exists();
        assertThat(generatedTest("Calc")).content().contains("class CalcIxnevioGeneratedTest", "add(");
        assertThat(generatedTest("Box")).content().contains("class BoxIxnevioGeneratedTest", "fits(");
        assertThat(generatedTest("Ghost")).doesNotExist();
        // Ghost is missing from the diff file, so a class whose YAML fails is removed from it and
        // not charged.
        assertThat(GetGitDiffForPackageServiceImpl.readLinesFromFile(dir.resolve(".ixnevio/app_diff.txt").toString()))
                .containsExactlyInAnyOrder("demo.Box", "demo.Calc");
        // One report of two credits, for Calc and Box.
        assertThat(creditServer.consumedCredits()).containsExactly(2L);
    }

    @Test
    void anUnknownStageOnlyWarnsForEachClassAndConsumesNoCredit() throws Exception {
        creditServer.setCredits(5);
        // only the generation stage writes the diff file; the other stages read the one left by it
        project.write(".ixnevio/app_diff.txt", "demo.Calc\n");

        SampleProject.Run run = run("IXNEVIO_TEST_DEPLOYMENT");

        assertThat(run.exitCode()).as(run.output()).isZero();
        assertThat(run.output()).contains("Please provide a valid option for CI task");
        assertThat(generatedTest("Calc")).doesNotExist();
        // A report is still sent, with zero.
        assertThat(creditServer.consumedCredits()).containsExactly(0L);
    }
}
