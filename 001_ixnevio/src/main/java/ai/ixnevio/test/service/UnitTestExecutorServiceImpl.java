/*
 * Compiles generated test sources and runs the compiled classes, with both steps working in one
 * output directory under the project root. compileTests hands the source file and class name to a
 * CompilationHandler pointed at that directory. executeTests picks a platform by name, loads the
 * named class from that directory through a URLClassLoader, and runs it. When cases fail, it sends
 * the source file and the failed case names to ExecutionResultProcessingEngine. A class must be
 * compiled before it can be executed for the same project root, because execution only loads
 * classes that already exist there.
 */
package ai.ixnevio.test.service;

import ai.ixnevio.test.commons.classloader.DefaultClassLoader;
import ai.ixnevio.test.compiler.CompilationHandler;
import ai.ixnevio.test.executor.engine.ExecutionResultProcessingEngine;
import ai.ixnevio.test.executor.engine.postprocessing.FailedTestCasesData;
import ai.ixnevio.test.executor.exception.UnsupportedUnitTestExecutionPlatformException;
import ai.ixnevio.test.executor.platform.UnitTestExecutionPlatform;
import ai.ixnevio.test.executor.platform.factory.UnitTestExecutorPlatformFactory;
import ai.ixnevio.test.executor.result.analyser.TestCaseResultAnalyser;
import ai.ixnevio.test.executor.result.analyser.TestClassResultAnalyser;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Compiles and runs generated test classes, keeping compiled output under
 * projectRoot/.ixnevio/cli.
 */
@Slf4j
public class UnitTestExecutorServiceImpl implements UnitTestExecutorService {
    /**
     * Relative to the project root; both methods prepend the root and a separator, so root "/p"
     * gives "/p/.ixnevio/cli" on Unix.
     */
    public static final String IXNEVIO_CLI_PATH = ".ixnevio" + File.separator + "cli";

    @Override
    public void compileTests(String testingFramework, String projectRoot, String testFilePath, String className) {
        String compiledFilePath = projectRoot + File.separator + IXNEVIO_CLI_PATH;
        CompilationHandler compileHandler = new CompilationHandler(compiledFilePath);
        compileHandler.handle(testFilePath, className);
    }

    /**
     * classPackage is the fully qualified name of the compiled class, and javaFilePath is the
     * source file used only when failures are post-processed. classLoader is passed to
     * DefaultClassLoader as given and may be null.
     */
    public void executeTests(String testingPlatform, String projectRoot, String javaFilePath, String classPackage, ClassLoader classLoader) throws IOException {
        String compiledFilePath = projectRoot + File.separator + IXNEVIO_CLI_PATH;
        UnitTestExecutionPlatform testPlatform = UnitTestExecutorPlatformFactory.getInstance().get(testingPlatform);
        // An unknown platform name fails here, before any class loading or file access.
        if (testPlatform == null) {
            throw new UnsupportedUnitTestExecutionPlatformException();
        }
        Class<?> loadedClass;
        TestClassResultAnalyser run;
        // The loader is closed when this block ends, so the run happens inside it while the test
        // classes can still be loaded; only the returned analyser is used afterwards.
        try (URLClassLoader urlClassLoader = new DefaultClassLoader().load(compiledFilePath, classLoader)) {
            try {
                loadedClass = urlClassLoader.loadClass(classPackage);
                // Making the loader the thread context class loader lets frameworks that resolve
                // classes through the context loader find the test classes. It stays set after
                // this method returns.
                Thread.currentThread().setContextClassLoader(urlClassLoader);
            } catch (ClassNotFoundException e) {
                log.error("An error occurred while loading the class", e);
                // A class that cannot be found is logged and the method returns normally, so the
                // caller sees no exception and no post-processing happens.
                return;
            }
            log.info("Loaded the class for test file {}", loadedClass.getName());
            run = testPlatform.run(loadedClass, projectRoot);
        }
        // if failed process the error

        List<String> failedCases = run.getFailedCases().stream().map(TestCaseResultAnalyser::getTestCaseName).toList();
        if (!failedCases.isEmpty()) {
            log.info("Test case failed");
            File file = new File(javaFilePath);
            // A single-entry list pairs the source file with the names of its failed cases for the
            // processing engine.
            List<FailedTestCasesData> postProcessingInputs = List.of(new FailedTestCasesData(file, failedCases));
            ExecutionResultProcessingEngine executionResultProcessingEngine = new ExecutionResultProcessingEngine();
            executionResultProcessingEngine.postProcessingAfterTestExecution(postProcessingInputs, testPlatform, true);
        }
        log.info("Complete execution of the test file");
    }

}
