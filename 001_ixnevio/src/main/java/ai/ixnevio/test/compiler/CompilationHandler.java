package ai.ixnevio.test.compiler;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * Compiles one generated test file into the output folder. When the file does not compile, the test
 * methods the errors point at are commented out (CompilationFailureHandler) and the file is compiled once
 * more, so the tests that do compile can still run.
 */
@Slf4j
public class CompilationHandler {

    private final String compiledFilePath;

    public CompilationHandler(String compiledFilePath) {
        this.compiledFilePath = compiledFilePath;
    }

    /**
     * Returns whether the (possibly commented) test file compiled in the end.
     */
    public boolean handle(String testFilePath, String className) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            log.error("No Java compiler available; run with a JDK to compile {}", className);
            return false;
        }
        File outputDir = new File(compiledFilePath);
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            log.error("Failed to create the output directory {}", outputDir.getAbsolutePath());
            return false;
        }

        DiagnosticCollector<JavaFileObject> diagnostics = compile(compiler, testFilePath);
        if (diagnostics == null) {
            log.info("Compiled {} into {}", className, compiledFilePath);
            return true;
        }

        log.info("Compilation of {} failed, commenting out the failing test methods", className);
        new CompilationFailureHandler().handle(diagnostics, testFilePath, className);
        if (compile(compiler, testFilePath) == null) {
            log.info("Compiled {} after commenting out the failing test methods", className);
            return true;
        }
        log.error("Test file {} still does not compile", testFilePath);
        return false;
    }

    /**
     * Returns null on success, else the collected diagnostics.
     */
    private DiagnosticCollector<JavaFileObject> compile(JavaCompiler compiler, String testFilePath) {
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager fileManager =
                     compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjects(new File(testFilePath));
            List<String> options = List.of(
                    "-d", compiledFilePath,
                    "-classpath", classPath(),
                    "-proc:none",
                    "-nowarn");
            Boolean success = compiler.getTask(null, fileManager, diagnostics, options, null, units).call();
            return Boolean.TRUE.equals(success) ? null : diagnostics;
        } catch (IOException e) {
            log.error("Failed to compile {}", testFilePath, e);
            return diagnostics;
        }
    }

    /**
     * The output folder, the JVM's class path, and the entries of the thread's context class loaders (the
     * project's classes when a host or the editor extension, through CustomClassLoader, set them).
     */
    private String classPath() {
        Set<String> entries = new LinkedHashSet<>();
        entries.add(compiledFilePath);
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) {
                entries.add(entry);
            }
        }
        addUrls(Thread.currentThread().getContextClassLoader(), entries);
        return String.join(File.pathSeparator, entries);
    }

    private static void addUrls(ClassLoader classLoader, Set<String> entries) {
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urlClassLoader) {
                for (URL url : urlClassLoader.getURLs()) {
                    try {
                        entries.add(Path.of(url.toURI()).toString());
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        log.debug("Skipping class path entry {}", url);
                    }
                }
            }
        }
    }
}
