/*
 * Checks whole-class test generation: hand-built input parameters for the fixture PriceService go
 * through TestCodeGenerator under the JUnit 5, JUnit 4 and TestNG templates. The returned source
 * is parsed with JavaParser, so assertions can check its package, imports, fields and each
 * method's body. The helpers build the model path by path. Each path has a constructor parameter
 * that creates the service with a repository mock, the String input, a field stub of
 * repository.find and the result. Every test runs inside the execution context set before it and
 * removed after it. The merge tests also pass an existing test file and check which methods
 * survive.
 */
package ai.ixnevio.core.generator.engine;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInfoParameter;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.facade.GeneratorParameters;
import ai.ixnevio.core.facade.TestCodeGenerator;
import ai.ixnevio.core.generator.fixture.PriceRepository;
import ai.ixnevio.core.generator.fixture.PriceService;
import ai.ixnevio.core.generator.fixture.Quote;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.TestLibrary;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Generation of a whole test class through the program's own facade, from hand-built
 * {@link TestInputParameters} for {@link PriceService#price(String)}: two paths that stub the
 * repository call, and an exception path.
 */
class TestCreationEngineTest {

    /**
     * Fully qualified type names used in the hand-built values; taking them from the fixture
     * classes keeps them in step if a fixture is moved or renamed.
     */
    private static final String SERVICE = PriceService.class.getName();
    private static final String REPOSITORY = PriceRepository.class.getName();
    private static final String QUOTE = Quote.class.getName();
    private static final String STRING = "java.lang.String";

    @BeforeEach
    void setUpContext() {
        // Generation runs against a local-test execution context; it is set before each test and
        // removed in removeContext, so one test's context is never seen by the next.
        ExecutionContextHolder.setForLocalTests();
    }

    @AfterEach
    void removeContext() {
        ExecutionContextHolder.remove();
    }

    @Test
    void junit5RendererWritesOneTestPerPathWithItsValuesAndTheDependencyStub() {
        // Two price paths and no old test file; StaticJavaParser.parse throws on source that is
        // not valid Java, so this step also checks that the output compiles syntactically.
        CompilationUnit unit = StaticJavaParser.parse(generate(UnitTestLibraryTemplate.JUNIT_5, TestLibrary.JUNIT5, "5.10.0",
                twoPaths(), null));

        assertThat(unit.getPackageDeclaration()).isPresent();
        // The generated test is expected in the tested class's package, here the fixture package
        // of PriceService.
        assertThat(unit.getPackageDeclaration().get().getNameAsString()).isEqualTo("ai.ixnevio.core.generator.fixture");
        // doReturn is imported because every path stubs repository.find; the JUnit 5 Test
        // annotation comes from the chosen template.
        assertThat(imports(unit)).contains("org.junit.jupiter.api.Test", "org.mockito.Mockito.doReturn");
        // Both mocks in a path carry the uuid repository-field, and the test expects them to
        // render as one field named repositoryMock.
        assertThat(unit.getType(0).getFieldByName("repositoryMock")).isPresent();

        // Test method names are the path names passed to path(), so each path must yield exactly
        // one method.
        MethodDeclaration above = method(unit, "priceWhenBaseAbove100Test");
        MethodDeclaration atMost = method(unit, "priceWhenBaseAtMost100Test");
        assertThat(above.getAnnotationByName("Test")).isPresent();
        assertThat(atMost.getAnnotationByName("Test")).isPresent();

        String aboveBody = above.getBody().orElseThrow().toString();
        // Traced from the first path: find("A1") is stubbed to return 150, the target is built
        // with the mock, price("A1") is stored in an int result, the expected value 140 is
        // asserted, and the find call is verified.
        assertThat(aboveBody).contains("doReturn(150).when(repositoryMock).find(\"A1\");")
                .contains("PriceService target = new PriceService(repositoryMock);")
                .contains("int result = target.price(\"A1\");")
                .contains("equalTo(140)")
                .contains("verify(repositoryMock).find(\"A1\");");
        String atMostBody = atMost.getBody().orElseThrow().toString();
        // The second path stubs find("B2") to return 50 and expects 50; the absence of A1 shows
        // that no value leaks from the first path.
        assertThat(atMostBody).contains("doReturn(50).when(repositoryMock).find(\"B2\");")
                .contains("target.price(\"B2\")").contains("equalTo(50)").doesNotContain("A1");
    }

    /**
     * Each row gives the template, its library and version, imports that renderer must add, and
     * one import from another framework that must be absent.
     */
    static Stream<Arguments> otherRenderers() {
        return Stream.of(
                Arguments.of(UnitTestLibraryTemplate.JUNIT_4, TestLibrary.JUNIT4, "4.13.2",
                        List.of("org.junit.Test", "org.junit.Rule"), "org.junit.jupiter.api.Test"),
                Arguments.of(UnitTestLibraryTemplate.TEST_NG, TestLibrary.TESTNG, "7.10.2",
                        List.of("org.testng.annotations.Test", "org.testng.annotations.AfterMethod"), "org.junit.Test"));
    }

    @ParameterizedTest
    @MethodSource("otherRenderers")
    void junit4AndTestNgRenderersUseTheirOwnTestAnnotationAndImports(UnitTestLibraryTemplate template, TestLibrary library,
                                                                    String version, List<String> ownImports, String foreignImport) {
        // Uses the same two paths as the JUnit 5 test, so only the framework-specific parts can
        // differ.
        CompilationUnit unit = StaticJavaParser.parse(generate(template, library, version, twoPaths(), null));

        // JUnit 4 must not import the JUnit 5 Test, and TestNG must not import the JUnit 4 Test.
        assertThat(imports(unit)).containsAll(ownImports).doesNotContain(foreignImport);
        assertThat(method(unit, "priceWhenBaseAbove100Test").getAnnotationByName("Test")).isPresent();
        assertThat(method(unit, "priceWhenBaseAtMost100Test").getAnnotationByName("Test")).isPresent();
    }

    static Stream<Arguments> exceptionExpectations() {
        return Stream.of(
                Arguments.of(UnitTestLibraryTemplate.JUNIT_5, TestLibrary.JUNIT5, "5.10.0",
                        "final IllegalStateException result = assertThrows(IllegalStateException.class"),
                Arguments.of(UnitTestLibraryTemplate.JUNIT_4, TestLibrary.JUNIT4, "4.13.2",
                        "thrown.expect(IllegalStateException.class);"),
                Arguments.of(UnitTestLibraryTemplate.TEST_NG, TestLibrary.TESTNG, "7.10.2",
                        "@Test(expectedExceptions = IllegalStateException.class"));
    }

    @ParameterizedTest
    @MethodSource("exceptionExpectations")
    void exceptionPathExpectsTheThrownExceptionInsteadOfAssertingAResult(UnitTestLibraryTemplate template, TestLibrary library,
                                                                       String version, String expectation) {
        // The result is an EXCEPTION value with no content, whose value type names the thrown
        // class; find is stubbed to return -5 for code C3.
        PathInputParameters throwing = path("priceWhenBaseNegativeTest", "C3", -5,
                new Value(IxnevioType.EXCEPTION, null, IllegalStateException.class.getName(), null, "u-exc", false));

        // Only the throwing path is generated, so its method is the only generated test.
        CompilationUnit unit = StaticJavaParser.parse(generate(template, library, version, inputs(List.of(throwing)), null));

        // The whole method is rendered, not just its body, because the TestNG expectation sits in
        // the @Test annotation.
        String test = method(unit, "priceWhenBaseNegativeTest").toString();
        // No int result variable is expected, since an exception path asserts no returned value.
        assertThat(test).contains(expectation).contains("target.price(\"C3\")").doesNotContain("int result");
    }

    @Test
    void returnedObjectIsAssertedNotNullAndByEachRecordedProperty() {
        // Properties recorded on the returned Quote, keyed by property name; each should become
        // one getter assertion.
        Map<String, Value> properties = new LinkedHashMap<>();
        properties.put("code", basic(STRING, "A1"));
        properties.put("amount", basic("int", 150));
        // An OBJECT result built as a new Quote with no constructor arguments and the two
        // properties above.
        Value quote = new Value(IxnevioType.OBJECT, new NewInstanceContent(QUOTE, List.of(), properties), QUOTE, null,
                "quote-result", false);

        // The three-argument inputs overload targets quote with return type Quote, and the path
        // passes quote so the input name is looked up for that method.
        CompilationUnit unit = StaticJavaParser.parse(generate(UnitTestLibraryTemplate.JUNIT_5, TestLibrary.JUNIT5, "5.10.0",
                inputs("quote", QUOTE, List.of(path("quoteTest", "quote", "A1", 150, quote))), null));

        String body = method(unit, "quoteTest").getBody().orElseThrow().toString();
        // Expected: a not-null check, then one assertion per property through its getter, code
        // through getCode and amount through getAmount, with the recorded values.
        assertThat(body).contains("Quote result = target.quote(\"A1\");")
                .contains("assertThat(result, is(notNullValue()));")
                .contains("assertThat(result.getCode(), equalTo(\"A1\"));")
                .contains("assertThat(result.getAmount(), equalTo(150));");
    }

    @Test
    void immutableListInputIsDeclaredWithImmutableListOf() {
        // Starts from an ordinary price path with code A1, then swaps its input value for a list.
        PathInputParameters listInput = path("priceOfListTest", "A1", 150, basic("int", 140));
        // A COLLECTION of Guava's ImmutableList with no constructor arguments, one String element
        // A1 and String as generic type.
        Value list = new Value(IxnevioType.COLLECTION, new CollectionContent("com.google.common.collect.ImmutableList",
                List.of(), List.of(basic(STRING, "A1"))), "com.google.common.collect.ImmutableList", STRING, "list-input", false);
        // The path has exactly one INPUT parameter, the code, so this replaces only that value.
        listInput.getInputParameters().stream().filter(ip -> ip.getType() == InputParameterType.INPUT)
                .forEach(ip -> ip.setValue(list));

        CompilationUnit unit = StaticJavaParser.parse(generate(UnitTestLibraryTemplate.JUNIT_5, TestLibrary.JUNIT5, "5.10.0",
                inputs(List.of(listInput)), null));

        // The list must be declared through ImmutableList.of with its element rather than built
        // with a constructor.
        assertThat(method(unit, "priceOfListTest").getBody().orElseThrow().toString())
                .contains("ImmutableList<String> stringList = ImmutableList.of(\"A1\");");
    }

    @Test
    void userMethodOfAnExistingTestIsKeptWhenMerging(@TempDir Path dir) throws Exception {
        // The file is named after the generated class name that generate() passes, so it is
        // treated as the earlier version of the same test.
        File oldTest = dir.resolve("PriceServiceIxnevioGeneratedTest.java").toFile();
        // The existing test holds a method the generator never produces, myOwnCheck.
        Files.writeString(oldTest.toPath(), """
                package ai.ixnevio.core.generator.fixture;

                import org.junit.jupiter.api.Test;

                class PriceServiceIxnevioGeneratedTest {

                    @Test
                    void myOwnCheck() {
                        int expected = 1;
                    }
                }
                """);

        // The old file goes in as oldTestFile, which turns generation into a merge with it.
        CompilationUnit unit = StaticJavaParser.parse(generate(UnitTestLibraryTemplate.JUNIT_5, TestLibrary.JUNIT5, "5.10.0",
                twoPaths(), oldTest));

        // hasSize(1) checks both that the user method is kept and that no method appears twice
        // after merging.
        assertThat(unit.getType(0).getMethodsByName("myOwnCheck")).hasSize(1);
        assertThat(unit.getType(0).getMethodsByName("priceWhenBaseAbove100Test")).hasSize(1);
        assertThat(unit.getType(0).getMethodsByName("priceWhenBaseAtMost100Test")).hasSize(1);
    }

    @Test
    void userMethodsAreKeptWhenAnOldBeforeEachIsNotInTheMergedClass(@TempDir Path dir) throws Exception {
        File oldTest = dir.resolve("PriceServiceIxnevioGeneratedTest.java").toFile();
        Files.writeString(oldTest.toPath(), """
                package ai.ixnevio.core.generator.fixture;

                import org.junit.jupiter.api.BeforeEach;
                import org.junit.jupiter.api.Test;

                class PriceServiceIxnevioGeneratedTest {

                    /** Prepares the {@link PriceRepository} stub. */
                    @BeforeEach
                    void prepareRepository() {
                    }

                    @Test
                    void myOwnCheck() {
                        int expected = 1;
                    }
                }
                """);

        CompilationUnit unit = StaticJavaParser.parse(generate(UnitTestLibraryTemplate.JUNIT_5, TestLibrary.JUNIT5, "5.10.0",
                twoPaths(), oldTest));

        // Only the user test method is checked; whether prepareRepository survives is not
        // asserted.
        assertThat(unit.getType(0).getMethodsByName("myOwnCheck")).hasSize(1);
    }

    /**
     * Builds the generator parameters from the generated class name, the model, template, library
     * version and optional old file; the remaining positional arguments are the same for every
     * test.
     */
    private static String generate(UnitTestLibraryTemplate template, TestLibrary library, String version,
                                   TestInputParameters parameters, File oldTestFile) {
        GeneratorParameters generatorParameters = new GeneratorParameters("PriceServiceIxnevioGeneratedTest", parameters,
                template, new TestLibraryVersion(library, version), oldTestFile, null, 17, true);
        // Returns the generated test class as source text, which the callers parse.
        return new TestCodeGenerator().generateTestCode(generatorParameters);
    }

    /**
     * Path A1 finds 150 and the method gives 140; path B2 finds 50 and gives 50.
     */
    private static TestInputParameters twoPaths() {
        return inputs(List.of(
                path("priceWhenBaseAbove100Test", "A1", 150, basic("int", 140)),
                path("priceWhenBaseAtMost100Test", "B2", 50, basic("int", 50))));
    }

    /**
     * Defaults to price returning int, the method every other helper path targets.
     */
    private static TestInputParameters inputs(List<PathInputParameters> paths) {
        return inputs("price", "int", paths);
    }

    /**
     * Builds a one-method model: for price and int the signature reads "public int price(String
     * code)", the single String parameter takes its class-file name, and the fingerprint is the
     * method name plus "-fingerprint".
     */
    private static TestInputParameters inputs(String methodName, String returnType, List<PathInputParameters> paths) {
        MethodInfo method = new MethodInfo(methodName, "public " + returnType + " " + methodName + "(String code)", returnType,
                null, List.of(), List.of(new MethodInfoParameter(codeParameterName(methodName), STRING, null)),
                methodName + "-fingerprint");
        // The target class is always PriceService, holding just this one method and its paths.
        return new TestInputParameters(new TargetClass(SERVICE), List.of(new MethodInputParameters(method, paths)));
    }

    /**
     * One path: the target is built with a mocked repository, the repository returns
     * {@code found} for {@code code}, and the method gives {@code result}.
     */
    private static PathInputParameters path(String name, String code, int found, Value result) {
        // Delegates with price as the method, so the input name is looked up for price(String).
        return path(name, "price", code, found, result);
    }

    private static PathInputParameters path(String name, String methodName, String code, int found, Value result) {
        // The constructor mock and the field mock share this uuid, which ties them to the same
        // mock in the generated test.
        String repositoryUuid = "repository-field";
        Value constructorMock = new Value(IxnevioType.MOCK, null, REPOSITORY, null, repositoryUuid, false);
        // The target is a new PriceService taking the repository mock as its constructor argument
        // and having no recorded properties; its uuid is the path name plus "-target".
        Value target = new Value(IxnevioType.OBJECT,
                new NewInstanceContent(SERVICE, List.of(new ParameterExercised("repository", constructorMock)), Map.of()),
                SERVICE, null, name + "-target", false);

        // The recorded call find(code) on the repository, returning found.
        MethodExercised find = new MethodExercised("find",
                List.of(new MethodParameterExercised(basic(STRING, code))), List.of(), basic("int", found));
        // A second Value for the same mock with the same uuid, this one carrying the stubbed call.
        Value fieldMock = new Value(IxnevioType.MOCK, null, REPOSITORY, null, repositoryUuid, false);

        List<InputParameter> parameters = new ArrayList<>();
        parameters.add(new InputParameter(InputParameterType.CONSTRUCTOR, "target", null, target, null, null));
        // The input must use the name the extraction would give it, hence codeParameterName
        // instead of a fixed "code".
        parameters.add(new InputParameter(InputParameterType.INPUT, codeParameterName(methodName), null, basic(STRING, code),
                null, null));
        // The FIELD parameter named repository links the mock field to its find exercise, from
        // which the stub and verify lines are rendered.
        parameters.add(new InputParameter(InputParameterType.FIELD, "repository", find, fieldMock, null, null));
        parameters.add(new InputParameter(InputParameterType.RESULT, "result", null, result, null, null));
        // The constructor signature text matches PriceService's constructor taking a
        // PriceRepository; the path has no branches, and the remaining arguments are fixed.
        return new PathInputParameters(name, "public PriceService(PriceRepository repository)", List.of(), parameters,
                false, null, null, null);
    }

    /**
     * The name the class file gives the parameter (the source name with debug information, else
     * arg0), as the input extraction names it.
     */
    private static String codeParameterName(String methodName) {
        // The lookup is by class, method name and parameter types, so every method name used here
        // must exist in PriceService with a single String parameter; get(0) takes that one
        // parameter.
        return MethodMetadataExtractorCache.getInstance().getMethodMetadata(SERVICE, methodName, List.of(STRING), false)
                .getParameters().get(0).getName();
    }

    private static Value basic(String type, Object value) {
        // A BASIC value with no uuid, used for the code, the stubbed return and plain results.
        return new Value(IxnevioType.BASIC, RegularContent.create(value), type);
    }

    private static List<String> imports(CompilationUnit unit) {
        // JavaParser gives a static member import its full name, so Mockito's doReturn appears as
        // org.mockito.Mockito.doReturn.
        return unit.getImports().stream().map(ImportDeclaration::getNameAsString).toList();
    }

    private static MethodDeclaration method(CompilationUnit unit, String name) {
        List<MethodDeclaration> methods = unit.getType(0).getMethodsByName(name);
        // The description prints the whole generated unit, so a missing or doubled method shows
        // the source that was produced.
        assertThat(methods).as("test method %s in%n%s", name, unit).hasSize(1);
        return methods.get(0);
    }
}
