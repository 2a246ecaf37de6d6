/*
 * Drives the facades from CoreFacadeFactory as an editor plug-in would, over a sample project
 * written to a temporary directory. Before each test the project is written and its CLI jar built.
 * Two native libraries are then extracted from that jar and loaded into Z3 through
 * Z3ContextManagerFacade. The tests generate a test class for demo.Calc, round-trip encryption,
 * reset Z3 memory and read assertions out of a hand-written test file.
 */
package ai.ixnevio.core.facade;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.CoreFacadeFactory;
import ai.ixnevio.core.cli.service.yaml.JarExtractor;
import ai.ixnevio.core.example.EditorPluginExample;
import ai.ixnevio.core.parser.data.ExpressionData;
import ai.ixnevio.core.parser.test.AssertVisitor;
import ai.ixnevio.unit.SampleProject;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library calls an editor plug-in makes through CoreFacadeFactory.
 */
class CoreFacadesTest {

    @TempDir
    Path dir;

    private SampleProject project;
    private final Z3ContextManagerFacade z3 = CoreFacadeFactory.getZ3ContextManagerFacade();

    @BeforeEach
    void loadZ3() throws Exception {
        project = SampleProject.write(dir);
        // The left and right paths of the extracted pair are passed in that order to
        // loadLibraries, which must report success.
        Pair<String, String> libs = new JarExtractor().extractLibraries(project.writeCliJar().toString(), dir.toString());
        assertThat(z3.loadLibraries(libs.getLeft(), libs.getRight())).isTrue();
    }

    @Test
    void analysesAClassSolvesItsPathsAndGeneratesItsTestAsThePlugInExampleDoes() throws Exception {
        // The loader sees the project's compiled classes and falls back to the test's loader;
        // try-with-resources closes it after generation.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {project.classes.toUri().toURL()},
                getClass().getClassLoader())) {
            String test = EditorPluginExample.analyseAndGenerate("facades", loader,
                    project.module.resolve("src/main/java"), "demo.Calc");

            // The generated source must be in package demo, name its class
            // CalcIxnevioGeneratedTest and call both add and clamp.
            assertThat(test).contains("package demo;", "class CalcIxnevioGeneratedTest", ".add(", ".clamp(");
        }
    }

    @Test
    void encryptedTextDecryptsOnlyWithItsPassword() {
        CoreCommonFacade facade = CoreFacadeFactory.getCoreCommonFacade();

        String encrypted = facade.encrypt("credits: 3", "secret");

        assertThat(encrypted).isNotEqualTo("credits: 3");
        assertThat(facade.decrypt(encrypted, "secret")).isEqualTo("credits: 3");
        // a wrong password fails the decryption, which hands the content back unchanged
        assertThat(facade.decrypt(encrypted, "other")).isEqualTo(encrypted);
    }

    @Test
    void resettingZ3MemoryLeavesZ3Usable() {
        // After resetMemory the libraries still count as loaded, and a new Context can still find
        // x > 1 satisfiable.
        z3.resetMemory();

        assertThat(z3.isLibrariesLoaded()).isTrue();
        try (Context context = new Context()) {
            IntExpr x = context.mkIntConst("x");
            BoolExpr greater = context.mkGt(x, context.mkInt(1));
            Solver solver = context.mkSolver();
            solver.add(greater);
            assertThat(solver.check()).isEqualTo(Status.SATISFIABLE);
        }
    }

    @Test
    void readsTheAssertionsOfAnExistingTest() throws Exception {
        Path testFile = project.write("app/src/test/java/demo/CalcTest.java", """
                package demo;

                import static org.hamcrest.MatcherAssert.assertThat;
                import static org.hamcrest.Matchers.is;

                class CalcTest {
                    void addTest() {
                        int sum = new Calc().add(2, 3);
                        assertThat(sum, is(5));
                    }

                    void clampTest() {
                        assertThat(new Calc().clamp(9, 4), is(4));
                    }
                }
                """);

        // AssertVisitor("addTest") limits the search to that method, so the assertion in clampTest
        // is not returned.
        List<ExpressionData> asserts = CoreFacadeFactory.getSourceCodeParserFacade()
                .getTestHelper("facades", getClass().getClassLoader(), testFile.toString())
                .getAllAsserts(new AssertVisitor("addTest"));

        // The written file puts assertThat(sum, is(5)) on its ninth line, counting the package
        // line as 1, hence the tuple with 9.
        assertThat(asserts).extracting(ExpressionData::startLine, ExpressionData::expression)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(9, "assertThat(sum, is(5));"));
    }
}
