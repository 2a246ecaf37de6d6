package ai.ixnevio.unit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test support: a small project (module "app", classes demo.Calc and demo.Box, compiled to app/target/classes) written
 * into a temporary folder, and a way to start one of the program's mains in its own JVM with the
 * project's classes on the class path, as the README does.
 */
public final class SampleProject {

    public static final String MODULE = "app";
    public static final String CALC = """
            package demo;

            public class Calc {
                public int add(int a, int b) {
                    return a + b;
                }

                public int clamp(int value, int max) {
                    if (value > max) {
                        return max;
                    }
                    return value;
                }
            }
            """;
    public static final String BOX = """
            package demo;

            public class Box {
                private final int size;

                public Box(int size) {
                    this.size = size;
                }

                public boolean fits(int other) {
                    return other <= size;
                }

                public int take(int amount) {
                    if (amount > size) {
                        throw new IllegalStateException("not enough room: " + size);
                    }
                    return size - amount;
                }
            }
            """;
    /** A hand-written codeless YAML for Calc.add whose expectation holds. */
    public static final String CALC_CODELESS_YAML = """
            class: demo.Calc
            fields: []
            imports:
              - demo.Calc
            methods:
              - target_method: "add(int a, int b): int result"
                tests:
                  - name: addOfTwoNumbers
                    target: NEW Calc()
                    variables:
                      - a: 2
                      - b: 3
                      - sum1: 5
                      - result: REF sum1
            """;
    /** One passing test, one failing test, one test that does not compile. */
    public static final String CALC_TEST = """
            package demo;

            import static org.junit.jupiter.api.Assertions.assertEquals;

            import org.junit.jupiter.api.Test;

            class CalcIxnevioGeneratedTest {

                @Test
                void addTest() {
                    assertEquals(5, new Calc().add(2, 3));
                }

                @Test
                void clampTest() {
                    assertEquals(7, new Calc().clamp(9, 4));
                }

                @Test
                void brokenTest() {
                    new Calc().subtract(1, 2);
                }
            }
            """;

    public final Path root;
    public final Path module;
    public final Path classes;

    private SampleProject(Path root) {
        this.root = root;
        this.module = root.resolve(MODULE);
        this.classes = module.resolve("target/classes");
    }

    public static SampleProject write(Path root) throws IOException {
        SampleProject project = new SampleProject(root);
        Path calc = project.write(MODULE + "/src/main/java/demo/Calc.java", CALC);
        Path box = project.write(MODULE + "/src/main/java/demo/Box.java", BOX);
        Files.createDirectories(project.classes);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // with the debug information Maven's compiler adds, which names the parameters
        int rc = compiler.run(null, null, null, "-g", "-d", project.classes.toString(), calc.toString(), box.toString());
        if (rc != 0) {
            throw new IllegalStateException("sample project does not compile");
        }
        return project;
    }

    /**
     * The sample's compiled classes and its test library (Hamcrest, which the generated tests assert
     * with), as a class path.
     */
    public String projectClassPath() {
        return classes + File.pathSeparator + hamcrestJar();
    }

    private static String hamcrestJar() {
        URL matchers = SampleProject.class.getClassLoader().getResource("org/hamcrest/Matchers.class");
        if (matchers != null && "jar".equals(matchers.getProtocol())) {
            String jar = matchers.getPath().substring(0, matchers.getPath().indexOf("!/"));
            return Path.of(URI.create(jar)).toString();
        }
        return Path.of(System.getProperty("user.home"), ".m2/repository/org/hamcrest/hamcrest/2.2/hamcrest-2.2.jar")
                .toString();
    }

    public Path write(String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * The CLI takes the Z3 native libraries from ixnevio-cli-0.1-SNAPSHOT.jar in the project root (the
     * built jar has them at its root); this writes such a jar with this machine's libraries.
     */
    public Path writeCliJar() throws IOException {
        String arch = System.getProperty("os.arch").contains("aarch64") ? "aarch64" : "amd64";
        Path jar = root.resolve("ixnevio-cli-0.1-SNAPSHOT.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String lib : List.of("libz3.so", "libz3java.so")) {
                try (InputStream in = SampleProject.class.getClassLoader()
                        .getResourceAsStream("com/microsoft/z3/linux/" + arch + "/" + lib)) {
                    out.putNextEntry(new JarEntry(lib));
                    in.transferTo(out);
                    out.closeEntry();
                }
            }
        }
        return jar;
    }

    public record Run(int exitCode, String output) {
    }

    /**
     * Runs mainClass in a new JVM (working directory: root) with this JVM's class path plus the sample's
     * classes.
     */
    public Run run(Class<?> mainClass, Map<String, String> env, List<String> jvmArgs, String... args)
            throws IOException, InterruptedException {
        return run(true, mainClass, env, jvmArgs, args);
    }

    /**
     * As run, with the sample's classes left off the class path when withProjectClasses is false (the
     * editor extension hands them over in environment variables instead).
     */
    public Run run(boolean withProjectClasses, Class<?> mainClass, Map<String, String> env, List<String> jvmArgs,
            String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path") + (withProjectClasses ? File.pathSeparator + projectClassPath() : ""));
        command.addAll(jvmArgs);
        command.add(mainClass.getName());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true);
        builder.environment().remove("IXNEVIO_CLI_API_KEY");
        builder.environment().remove("IXNEVIO_USER_JWT_TOKEN");
        builder.environment().putAll(env);
        Process process = builder.start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("timed out: " + mainClass.getName());
        }
        return new Run(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }
}
