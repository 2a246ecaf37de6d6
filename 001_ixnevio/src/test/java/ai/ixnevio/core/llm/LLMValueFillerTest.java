/*
 * Compiles a small source class into a temporary directory, loads it under a project id, and runs
 * the program's analysis on it to get a path of price and that path's input parameters.
 * LLMValueFiller then sends the path's code to an LlmBackendStub on the default port. The tests
 * check the request, the values stored in PathToValueMap and the Content built from them. The
 * stub, the compiled classes, the source root and a configuration with renaming turned on are all
 * set up before any analysis. Teardown closes the stub and class loader and clears the static
 * value map.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.smt.z3.Z3TestSupport;
import ai.ixnevio.core.CoreFacadeFactory;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestInputsExtractor;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.llm.LLMValueFiller.LLMValueFillerResult;
import ai.ixnevio.core.llm.content.LLMValueToContentCreator;
import ai.ixnevio.core.parser.ClassModelCreator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.stubs.LlmBackendStub;

import com.google.gson.JsonObject;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A path is handed to the LLM as the solver does when Z3 leaves it unsolved: the class is analysed by
 * the program, LLMValueFiller builds the (obfuscated) method, LLMApiService posts it to the LLM backend
 * stand-in, and the values that come back are stored for the path and turned into contents.
 */
class LLMValueFillerTest {

    /**
     * The ContextWrapper, the source extractor and the configuration provider all key on this id,
     * so all three must use the same value.
     */
    private static final String PROJECT_ID = "llm-value-filler";
    /**
     * price has two paths, split by the branch on code, and the tests use the first path that the
     * input extractor lists.
     */
    private static final String SOURCE = """
            package demo;

            public class Pricing {
                public int price(int quantity, String code) {
                    if (code.hashCode() == 918273645) {
                        return quantity * 2;
                    }
                    return quantity;
                }
            }
            """;

    @TempDir
    java.nio.file.Path dir;

    private LlmBackendStub backend;
    private URLClassLoader classLoader;
    private ContextWrapper context;

    /**
     * Z3 is loaded once for the whole class, into its own temporary directory, before any path
     * analysis runs.
     */
    @BeforeAll
    static void loadZ3(@TempDir java.nio.file.Path libDir) throws Exception {
        Z3TestSupport.loadZ3(libDir);
    }

    @BeforeEach
    void setUp() throws Exception {
        // A new stub per test means each test starts with no recorded requests and no failure
        // mode.
        backend = LlmBackendStub.start(LlmBackendStub.DEFAULT_PORT);
        java.nio.file.Path sourceFile = dir.resolve("src/demo/Pricing.java");
        Files.createDirectories(sourceFile.getParent());
        Files.writeString(sourceFile, SOURCE);
        java.nio.file.Path classes = Files.createDirectories(dir.resolve("classes"));
        // The -g flag adds debug tables, including local variable names. A compiler exit code of 0
        // means the class compiled.
        assertThat(ToolProvider.getSystemJavaCompiler()
                .run(null, null, null, "-g", "--release", "17", "-d", classes.toString(), sourceFile.toString())).isZero();
        // The test class loader is the parent, so program classes resolve from it while demo
        // classes load from the classes directory.
        classLoader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, getClass().getClassLoader());
        context = new ContextWrapper(PROJECT_ID, classLoader);
        // Registers the src directory as the source root for this project id, next to the compiled
        // classes.
        CoreFacadeFactory.getTestGenerationFacade().initSourceCodeExtractor(PROJECT_ID, List.of(dir.resolve("src").toString()));
        ProjectConfiguration configuration = new ProjectConfiguration();
        // Renaming must be on for the first test to see var1 instead of quantity in the request.
        configuration.getUserSettings().setObfuscateLLMCode(true);
        ProjectConfigurationProvider.getInstance().add(PROJECT_ID, configuration);
    }

    @AfterEach
    void tearDown() throws Exception {
        backend.close();
        classLoader.close();
        // PathToValueMap is static, so clearing it stops a test from reading values that another
        // test stored.
        PathToValueMap.clear();
    }

    /**
     * Every call into the program here runs inside the project's context through this helper.
     */
    private <T> T inContext(Callable<T> callable) {
        return new ContextAwareOperation(context).execute(callable);
    }

    /**
     * filler() builds a new LLMValueFiller on each call, with empty maps and false for its flag.
     */
    private record AnalysedPath(ClassModel classModel, String signature, PathInputParameters inputs, Path path) {
        LLMValueFiller filler() {
            return new LLMValueFiller(classModel, inputs, path, signature, Map.of(), false, Map.of());
        }
    }

    /** The first path of Pricing.price, analysed by the program. */
    private AnalysedPath analysePrice() {
        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("demo.Pricing"));
        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));
        MethodWithPaths price = classModel.getMethods().stream()
                .filter(m -> m.getInfo().getName().equals("price")).findFirst().orElseThrow();
        // Takes the first path that the input extractor lists for price. The lookup below then
        // finds the class model's Path with the same test path name, so both objects describe one
        // path.
        PathInputParameters pathInputs = inContext(() -> new TestInputsExtractor().extract(classModel)).getMethods().stream()
                .filter(m -> m.getMethod().getName().equals("price"))
                .findFirst().orElseThrow().getPaths().get(0);
        Path path = price.getPaths().stream()
                .filter(p -> p.getTestPathName().equals(pathInputs.getTestPathName())).findFirst().orElseThrow();
        return new AnalysedPath(classModel, price.getInfo().getSourceCodeSignature(), pathInputs, path);
    }

    @Test
    void valuesFromTheBackendAreFilledIntoThePath() {
        AnalysedPath analysed = analysePrice();
        String className = analysed.classModel().getFullClassName();
        String pathId = analysed.path().getId();

        LLMValueFillerResult result = inContext(() -> analysed.filler().valueFillerWithLLM());

        assertThat(result).isEqualTo(LLMValueFillerResult.SUCCESS);
        // The backend saw the method with its names replaced, never the real ones.
        JsonObject request = backend.solveRequests().get(0);
        assertThat(request.get("abstractMethod").getAsString()).contains("var1").doesNotContain("quantity");
        // The answer (keyed by the replaced names) is stored under each parameter's value uuid.
        InputParameter quantity = analysed.inputs().getInputParameters().stream()
                .filter(ip -> ip.getType() == InputParameterType.INPUT && ip.getName().equals("quantity"))
                .findFirst().orElseThrow();
        // The value's uuid, together with the class name, path id and signature, is the key under
        // which the answer is stored.
        String uuid = quantity.getValue().getUuid();
        // The stub answers "1" for a variable it was given no value for, as LLMApiServiceTest also
        // shows. That answer, keyed by var1, is stored under quantity.
        assertThat(PathToValueMap.getValueFromMap(className, pathId, uuid, analysed.signature()))
                .isEqualTo(Map.of("value", "1"));
        // The creator turns the stored string "1" into a RegularContent whose value is the int 1.
        Content content = inContext(() -> new LLMValueToContentCreator(pathId, uuid, "quantity", className,
                analysed.signature(), quantity.getValue(), TestType.UNIT_TEST).getContentFromLLMFilledMap());
        assertThat(content).isInstanceOfSatisfying(RegularContent.class, c -> assertThat(c.getValue()).isEqualTo(1));
    }

    @Test
    void forEachOverAListIsAssertedOnItsSize() throws Exception {
        // Basket is written next to Pricing and compiled into the same classes directory. The
        // loader from setUp already points there, so it finds the new class.
        java.nio.file.Path sourceFile = dir.resolve("src/demo/Basket.java");
        Files.writeString(sourceFile, """
                package demo;

                public class Basket {
                    public int count(java.util.List<String> items) {
                        int n = 0;
                        for (String item : items) {
                            n++;
                        }
                        return n;
                    }
                }
                """);
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-g", "--release", "17", "-d", dir.resolve("classes").toString(), sourceFile.toString())).isZero();
        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("demo.Basket"));
        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));
        MethodWithPaths count = classModel.getMethods().stream()
                .filter(m -> m.getInfo().getName().equals("count")).findFirst().orElseThrow();

        // For each path of count, builds the compilation unit sent to the LLM, with a fresh
        // replacement map, and takes its text.
        List<String> units = count.getPaths().stream().map(path -> inContext(() -> new LLMCompilationUnitBuilder(path, classModel,
                count.getInfo().getSourceCodeSignature(), path.getConstructorSignature()).getLlmCompilationUnit(new HashMap<>()).toString())).toList();

        // a list has no length field, so the loop's assert reads size()
        assertThat(units).anyMatch(unit -> unit.contains(".size() > 0)")).noneMatch(unit -> unit.contains(".length"));
    }

    @Test
    void aBackendErrorMakesTheFillerFail() {
        AnalysedPath analysed = analysePrice();
        // The stub answers with status 503, and the filler reports FAILED instead of throwing.
        backend.failWith(503);

        assertThat(inContext(() -> analysed.filler().valueFillerWithLLM())).isEqualTo(LLMValueFillerResult.FAILED);
    }
}
