/*
 * Compiles small Java sources at test time and runs them through the analysis chain. A class is
 * read into ClassInformation, turned into a ClassModel of methods and their paths, and then turned
 * into input parameters for each path by TestInputsExtractor. Tests that build a model call setUp
 * first, which compiles the sources and creates the ContextWrapper that inContext needs. The
 * builder, the model creator and the extractor are all run through inContext so that they see that
 * project context. A few tests instead call single handlers directly with hand-built values and
 * need no compilation.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.smt.z3.Z3TestSupport;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.TestInputsExtractor;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.TransitiveDependencyHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.asm.instruction.handler.StringConcatenationInstructionHandler;
import ai.ixnevio.core.parser.asm.util.ClassReaderFactory;
import ai.ixnevio.core.parser.asm.util.IxnevioCantFindClassException;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;
import ai.ixnevio.core.parser.source.IxnevioParserSourceCodeExtractor;


import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Class analysis through the program's own code (ASM + JavaParser + Z3): a small class is written
 * and compiled into a temporary folder, then the class model is built and the input parameters
 * of each path are extracted.
 */
class ClassAnalysisTest {

    /**
     * Helper has an instance method and a static method, so that Calc and Flags can record both an
     * instance call and a static call as dependencies.
     */
    private static final String HELPER = """
            package sample;
            public class Helper {
                public int twice(int v) {
                    return v * 2;
                }

                public static long clamp(long v) {
                    return v < 0 ? 0 : v;
                }
            }
            """;

    /**
     * compute branches on its parameter and calls the helper only when x > 10; stamp just forwards
     * to the static clamp, which gives a static dependency.
     */
    private static final String CALC = """
            package sample;
            public class Calc {
                private final Helper helper;
                private int base;

                public Calc(Helper helper) {
                    this.helper = helper;
                }

                public int compute(int x) {
                    if (x > 10) {
                        return helper.twice(x);
                    } else {
                        return base - x;
                    }
                }

                public long stamp(long offset) {
                    return Helper.clamp(offset);
                }
            }
            """;

    /**
     * Shape puts an abstract method, which has no bytecode body, beside a concrete one, so the
     * tests can check that the first does not stop analysis of the second.
     */
    private static final String SHAPE = """
            package sample;
            public abstract class Shape {
                public abstract double area();

                public int sides(int n) {
                    return n;
                }
            }
            """;

    /**
     * lowByte narrows a constant, so its branch condition is already fixed at analysis time; keys
     * builds a map from a list parameter, so whether the map is empty depends on the input.
     */
    private static final String FLAGS = """
            package sample;
            public class Flags {
                private final Helper helper;

                public Flags(Helper helper) {
                    this.helper = helper;
                }

                public int lowByte(int x) {
                    int v = 256;
                    byte b = (byte) v;
                    if (b == 0) {
                        return helper.twice(x);
                    }
                    return x;
                }

                public int keys(java.util.List<String> names) {
                    java.util.Map<String, Integer> m = names.stream().collect(java.util.stream.Collectors.toMap(s -> s, s -> 1));
                    if (m.isEmpty()) {
                        return 0;
                    }
                    return helper.twice(1);
                }
            }
            """;

    /**
     * JUnit gives each test its own directory, so every setUp writes and compiles into fresh src
     * and classes folders.
     */
    @TempDir
    java.nio.file.Path tempDir;

    /**
     * The Z3 natives ship in the z3-turnkey jar; they are copied out and loaded the way the CLI
     * loads the ones it extracts from its own jar.
     */
    @BeforeAll
    static void loadZ3(@TempDir java.nio.file.Path libDir) throws IOException {
        Z3TestSupport.loadZ3(libDir);
    }

    /**
     * setUp assigns this field and inContext reads it, so any test that builds a model must call
     * setUp before it.
     */
    private ContextWrapper context;

    @Test
    void classModelListsMethodPathsAndInputParametersNameParameterAndDependencyCall() throws Exception {
        setUp(Map.of("Helper", HELPER, "Calc", CALC));

        // The builder looks the class up by its binary name through the loader held in the
        // context, so it must run inside inContext.
        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("sample.Calc"));
        assertThat(classInformation.getCompleteName()).isEqualTo("sample.Calc");

        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));
        // method throws an AssertionError if the model has no method of that name, so a misnamed
        // method fails loudly here.
        MethodWithPaths compute = method(classModel, "compute");
        // the if/else on the parameter gives two paths
        assertThat(compute.getPaths()).hasSize(2);
        // Every path lists the method parameter x, not only the path whose condition tests x.
        assertThat(compute.getPaths()).allSatisfy(path ->
                assertThat(path.getParameters()).extracting(p -> p.getName()).containsExactly("x"));
        // only the x > 10 path calls the dependency
        assertThat(compute.getPaths()).filteredOn(ClassAnalysisTest::callsTwice).hasSize(1);

        // Extraction works on the class model built above, not on the compiled class again.
        TestInputParameters inputs = inContext(() -> new TestInputsExtractor().extract(classModel));
        MethodInputParameters computeInputs = inputs.getMethods().stream()
                .filter(m -> m.getMethod().getName().equals("compute"))
                .findFirst().orElseThrow();
        assertThat(computeInputs.getPaths()).hasSize(2);
        for (PathInputParameters path : computeInputs.getPaths()) {
            // Only INPUT parameters are compared here; entries of other types, such as the one for
            // the dependency call, are filtered out and checked separately below.
            assertThat(path.getInputParameters())
                    .filteredOn(ip -> ip.getType() == InputParameterType.INPUT)
                    .extracting(InputParameter::getName)
                    .containsExactly("x");
        }
        // the dependency call is recorded, with its method, in exactly one path
        assertThat(computeInputs.getPaths())
                .filteredOn(path -> path.getInputParameters().stream().anyMatch(ClassAnalysisTest::isTwiceCall))
                .hasSize(1);
    }

    @Test
    void classThatCannotBeFoundFailsWithItsName() throws Exception {
        // Only Helper is compiled, so sample.Missing exists neither in the classes folder nor
        // through the parent loader.
        setUp(Map.of("Helper", HELPER));

        // The exception's message must carry the requested class name, so that a failure can be
        // traced back to the class that was asked for.
        assertThatThrownBy(() -> inContext(() -> new ClassReaderFactory().create("sample.Missing", false)))
                .isInstanceOf(IxnevioCantFindClassException.class)
                .hasMessageContaining("sample.Missing");
    }

    @Test
    void listPartOfAStringConcatenationIsJoinedAsListToString() {
        Value list = new Value(IxnevioType.COLLECTION, null, "java.util.List", "java.lang.String", "l", false);
        // The value is created without content; the list it renders comes from this reflection
        // result.
        list.changeObjectReturnedUsingReflection(List.of("a", "b"));
        StringBuilder builder = new StringBuilder();

        new StringConcatenationInstructionHandler().createStringBuilderFromValue(List.of(list), builder, "");

        // "[a, b]" is what List.of("a", "b").toString() returns, so the list is appended as one
        // whole and not element by element.
        assertThat(builder).hasToString("[a, b]");
    }

    @Test
    void abstractMethodHasOneEmptyPathAndDoesNotStopTheConcreteOne() throws Exception {
        // Only Shape is compiled, because Shape calls no other class.
        setUp(Map.of("Shape", SHAPE));

        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("sample.Shape"));
        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));

        // no body: nothing to branch on and nothing called
        assertThat(method(classModel, "area").getPaths()).singleElement().satisfies(path -> {
            // The abstract method still gets exactly one path, but that path has no instructions
            // and no dependencies.
            assertThat(path.getPathInstructions()).isEmpty();
            assertThat(path.getAllDependencies()).isEmpty();
        });
        // sides is analysed after area all the same, with one straight-line path that lists its
        // parameter n.
        assertThat(method(classModel, "sides").getPaths()).singleElement()
                .satisfies(path -> assertThat(path.getParameters()).extracting(p -> p.getName()).containsExactly("n"));
    }

    @Test
    void staticCallIsRecordedAsStaticDependencyAndStaticInput() throws Exception {
        setUp(Map.of("Helper", HELPER, "Calc", CALC));

        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("sample.Calc"));
        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));

        // clamp is called on the class and not on an object, so it is expected among the
        // dependencies as a StaticCallDependency.
        List<Dependency> dependencies = method(classModel, "stamp").getAllDependencies();
        assertThat(dependencies).filteredOn(StaticCallDependency.class::isInstance)
                .extracting(d -> ((StaticCallDependency) d).getMethod().getName())
                .contains("clamp");

        TestInputParameters inputs = inContext(() -> new TestInputsExtractor().extract(classModel));
        // For the static call, the STATIC input carries the owning class as its value type and
        // clamp as the method exercised; contains still passes if other static inputs exist.
        assertThat(inputs.getMethods()).filteredOn(m -> m.getMethod().getName().equals("stamp"))
                .flatExtracting(MethodInputParameters::getPaths)
                .flatExtracting(PathInputParameters::getInputParameters)
                .filteredOn(ip -> ip.getType() == InputParameterType.STATIC)
                .extracting(ip -> ip.getValue().getValueType(), ip -> ip.getMethodExercised().getName())
                .contains(tuple("sample.Helper", "clamp"));
    }

    @Test
    void byteHoldingZeroTakesTheZeroBranch() throws Exception {
        // Flags calls Helper.twice, so both classes are compiled together.
        setUp(Map.of("Helper", HELPER, "Flags", FLAGS));

        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("sample.Flags"));
        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));

        // (byte) 256 is 0, so the only path is the one that calls twice
        assertThat(method(classModel, "lowByte").getPaths()).singleElement().matches(ClassAnalysisTest::callsTwice);
    }

    @Test
    void toMapOfAListParameterIsNotTakenAsEmpty() throws Exception {
        setUp(Map.of("Helper", HELPER, "Flags", FLAGS));

        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("sample.Flags"));
        // In keys the map is built only from the list parameter, so its emptiness follows the
        // input and is not fixed while the model is built.
        ClassModel classModel = inContext(() -> new ClassModelCreator().create(context, classInformation));

        // the map is empty exactly when the list is, so both branches are paths
        assertThat(method(classModel, "keys").getPaths()).hasSize(2)
                .filteredOn(ClassAnalysisTest::callsTwice).hasSize(1);
    }

    @Test
    void cancelAfterDefaultCreationDoesNotThrow() throws Exception {
        setUp(Map.of("Shape", SHAPE));

        ClassInformation classInformation = inContext(() -> new ClassInformationBuilder().build("sample.Shape"));
        ClassModelCreator creator = new ClassModelCreator();
        // create runs to completion before cancel is called, so cancel meets nothing in progress
        // and must still return normally.
        inContext(() -> creator.create(context, classInformation));

        assertThatCode(creator::cancel).doesNotThrowAnyException();
    }

    @Test
    void chainedCallWithoutArgumentsOtherThanThenThrowAddsNoInput() {
        // A chained call to size() with no arguments and an empty trailing list; the handler below
        // gets null as its second argument.
        TransitiveCallDependency size = new TransitiveCallDependency(new Value(IxnevioType.OBJECT, "sample.Helper"),
                new MethodCallInfo("size", List.of(), "int", null, List.of(), Modifier.PUBLIC),
                new Value(IxnevioType.BASIC, "int"), false, List.of());
        List<InputParameter> inputParameters = new ArrayList<>();

        // With no argument to record, the handler adds nothing to the list it is given.
        new TransitiveDependencyHandler(size).handleTransitiveCallDependency(inputParameters, null);

        assertThat(inputParameters).isEmpty();
    }

    /**
     * Returns true when any dependency of the path is a CallDependency to a method named twice;
     * the owner class of that method is not checked.
     */
    private static boolean callsTwice(Path path) {
        return path.getAllDependencies().stream()
                .anyMatch(d -> d instanceof CallDependency c && c.getMethod().getName().equals("twice"));
    }

    private static boolean isTwiceCall(InputParameter ip) {
        // Checks for null first, because inputs such as plain parameters carry no exercised
        // method.
        return ip.getMethodExercised() != null && Objects.equals(ip.getMethodExercised().getName(), "twice");
    }

    private static MethodWithPaths method(ClassModel classModel, String name) {
        return classModel.getMethods().stream()
                .filter(m -> m.getInfo().getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError("method " + name + " not in class model"));
    }

    /**
     * Runs the callable with this test's context in place through ContextAwareOperation and
     * returns its result; context must already be set by setUp.
     */
    private <T> T inContext(Callable<T> callable) {
        return new ContextAwareOperation(context).execute(callable);
    }

    /**
     * Writes the sources under tempDir/src/sample, compiles them into tempDir/classes and points
     * the source extractor and the class loader of a fresh project at them.
     */
    private void setUp(Map<String, String> sources) throws IOException {
        java.nio.file.Path src = tempDir.resolve("src");
        java.nio.file.Path pkg = Files.createDirectories(src.resolve("sample"));
        java.nio.file.Path classes = Files.createDirectories(tempDir.resolve("classes"));
        // -g writes local variable tables into the class files, --release 17 fixes the target
        // level, and -d sends the output to the classes folder.
        List<String> args = new ArrayList<>(List.of("-g", "--release", "17", "-d", classes.toString()));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            java.nio.file.Path file = pkg.resolve(e.getKey() + ".java");
            // Each source goes into the sample folder, to match the package sample that every
            // source declares.
            Files.writeString(file, e.getValue());
            args.add(file.toString());
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // run returns 0 only when compilation succeeds; with null streams, the compiler's messages
        // go to the standard output and error streams.
        assertThat(compiler.run(null, null, null, args.toArray(String[]::new))).isZero();

        // A new random id on every call gives each test its own project id, both for the source
        // extractor and for the context.
        String projectId = "class-analysis-" + UUID.randomUUID();
        IxnevioParserSourceCodeExtractor.init(projectId, List.of(src.toString()));
        // The test's loader is the parent, so sample classes, which the parent cannot find, are
        // loaded from the classes folder and the program's own classes come through the parent.
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, getClass().getClassLoader());
        context = new ContextWrapper(projectId, loader);
    }
}
