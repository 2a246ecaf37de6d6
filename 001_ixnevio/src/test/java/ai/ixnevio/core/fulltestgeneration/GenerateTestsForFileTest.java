/*
 * Compiles a small Calculator class, points the LLM endpoint at LlmBackendStub and runs
 * TestGenerationFacade.generateTestsForFile on it as the editor plug-in does. Z3 is loaded once
 * for the class. Before each test the stub starts on its default port, the source is written and
 * compiled to a classes directory, and a class loader is created over it; all of this is torn down
 * after the test. With a working stub, one test file comes back for each public method and the
 * project's reflection setting ends up on. A closed stub, an error status or an unparseable answer
 * gives an empty list.
 */
package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.smt.z3.Z3TestSupport;
import ai.ixnevio.core.CoreFacadeFactory;
import ai.ixnevio.core.facade.TestGenerationFacade;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.stubs.LlmBackendStub;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Whole-file LLM test generation through the facade the editor plug-in calls, with the model
 * endpoint answered by the LLM backend stand-in.
 */
class GenerateTestsForFileTest {

    /**
     * Two public methods, add and twice, plus one private helper; the file-per-method test expects
     * files only for the two public ones.
     */
    private static final String SOURCE = """
            package demo;

            public class Calculator {
                public int add(int a, int b) {
                    return a + b;
                }
                public int twice(int a) {
                    return square(a) > 100 ? a : a * 2;
                }
                private int square(int a) {
                    return a * a;
                }
            }
            """;

    @TempDir
    Path dir;

    private LlmBackendStub backend;
    private Path sourceFile;
    private URLClassLoader classLoader;

    /**
     * The host loads the Z3 natives (they ship in the z3-turnkey jar) before it analyses a class.
     */
    @BeforeAll
    static void loadZ3(@TempDir Path libDir) throws Exception {
        Z3TestSupport.loadZ3(libDir);
    }

    @BeforeEach
    void setUp() throws Exception {
        // The stub uses the same fixed port in every test and is closed in tearDown before the
        // next test starts another one.
        backend = LlmBackendStub.start(LlmBackendStub.DEFAULT_PORT);
        Path sourceRoot = dir.resolve("src");
        sourceFile = sourceRoot.resolve("demo/Calculator.java");
        Files.createDirectories(sourceFile.getParent());
        Files.writeString(sourceFile, SOURCE);
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // Compiling with --release 17 must return 0, the javax.tools code for success; otherwise
        // there are no classes to analyse.
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", classes.toString(), sourceFile.toString()))
                .isZero();
        classLoader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, getClass().getClassLoader());
    }

    @AfterEach
    void tearDown() throws Exception {
        backend.close();
        classLoader.close();
    }

    private List<TestFileDetails> generate() {
        TestGenerationFacade facade = CoreFacadeFactory.getTestGenerationFacade();
        // The host names the source roots first.
        facade.initSourceCodeExtractor("llm-full-test", List.of(dir.resolve("src").toString()));
        // The arguments are the project name, class name, output directory, package, source file
        // path, the source root with a trailing slash and the class loader; the last two are left
        // null here.
        return facade.generateTestsForFile("llm-full-test", "demo.Calculator",
                dir.resolve("out").toString(), "demo", sourceFile.toString(), dir.resolve("src") + "/",
                classLoader, null, null);
    }

    @Test
    void oneTestFilePerPublicMethod() {
        List<TestFileDetails> files = generate();

        // Raw names join the class name and the method name, so Calculator and add give
        // CalculatorAddTest; the final names end in EnhancedTest.
        assertThat(files).extracting(TestFileDetails::rawTestFileName)
                .containsExactlyInAnyOrder("CalculatorAddTest", "CalculatorTwiceTest");
        assertThat(files).allSatisfy(file -> {
            assertThat(file.testFileName()).endsWith("EnhancedTest");
            assertThat(file.testFileContent()).contains("class " + file.testFileName()).contains("@Test");
            assertThat(file.rawTestFileContent()).contains("class " + file.rawTestFileName());
        });
    }

    @Test
    void generationLeavesTheProjectsReflectionSettingOn() {
        assertThat(generate()).isNotEmpty();

        assertThat(ProjectConfigurationProvider.getInstance().get("llm-full-test").getUseReflection()).isTrue();
    }

    static Stream<Arguments> failingModels() {
        return Stream.of(
                Arguments.of("model down", (Consumer<LlmBackendStub>) LlmBackendStub::close),
                Arguments.of("error status", (Consumer<LlmBackendStub>) stub -> stub.failWith(500)),
                Arguments.of("answer that does not parse", (Consumer<LlmBackendStub>) stub -> stub.answerGarbage(true)));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("failingModels")
    void aFailingModelGivesNoTestFiles(String name, Consumer<LlmBackendStub> failure) {
        failure.accept(backend);

        assertThat(generate()).isEmpty();
    }
}
