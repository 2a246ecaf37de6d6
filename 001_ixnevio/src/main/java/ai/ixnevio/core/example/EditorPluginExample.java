package ai.ixnevio.core.example;

import ai.ixnevio.common.telemetry.service.TelemetryConfig;
import ai.ixnevio.common.telemetry.service.TelemetryService;
import ai.ixnevio.core.CoreFacadeFactory;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathFinderUtil;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.TestGenerationFacade;
import ai.ixnevio.core.facade.Z3ContextManagerFacade;
import ai.ixnevio.core.facade.vo.MethodAndPathsPair;
import ai.ixnevio.core.facade.vo.MethodAndSolvedPathsResult;
import ai.ixnevio.core.facade.vo.PathAndParameterPair;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.UnitTestPlatform;
import ai.ixnevio.test.commons.platform.UnitTestPlatformFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * What an editor plug-in (the host) does with the core library through CoreFacadeFactory: start
 * telemetry, load the Z3 libraries, then analyse one class of the user's project, solve its paths and
 * write the generated JUnit 5 test.
 *
 * <pre>
 * java --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED \
 *     --add-exports=java.base/jdk.internal.ref=ALL-UNNAMED \
 *     -cp target/ixnevio-cli-0.1-SNAPSHOT.jar ai.ixnevio.core.example.EditorPluginExample \
 *     projectClassesDir sourceRoot className testFile libz3.so libz3java.so
 * </pre>
 * Telemetry goes to localhost:18083 (the telemetry stand-in in stubs/java/ai/ixnevio/stubs); the JVM options
 * are the ones Chronicle Queue needs for it.
 */
public final class EditorPluginExample {

    private EditorPluginExample() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("arguments: projectClassesDir sourceRoot className testFile libz3 libz3java");
            return;
        }
        Path testFile = Path.of(args[3]).toAbsolutePath();
        TelemetryService.init("example-user", TelemetryConfig.builder()
                .path(testFile.getParent().resolve(".ixnevio-telemetry").toString())
                .telemetryHost("localhost:18083")
                .telemetryHostProtocol("http")
                .publishMessageEndpointPath("/v1/telemetry")
                .pluginVersion("example")
                .enableLogs(true)
                .enableMetrics(true)
                .build());
        TelemetryService.startMessageProcessing();

        Z3ContextManagerFacade z3 = CoreFacadeFactory.getZ3ContextManagerFacade();
        if (!z3.loadLibraries(args[4], args[5])) {
            System.err.println("Z3 libraries could not be loaded");
            return;
        }
        // The host owns the class loader of the user's project and hands it to every call.
        try (URLClassLoader projectLoader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                EditorPluginExample.class.getClassLoader())) {
            String test = analyseAndGenerate("example", projectLoader, Path.of(args[1]), args[2]);
            Files.createDirectories(testFile.getParent());
            Files.writeString(testFile, test);
        }
        z3.resetMemory();
        System.out.println("Test written to " + testFile);
        // the telemetry sender's and the solver's pools end only with the JVM, which a plug-in's host owns
        System.exit(0);
    }

    /**
     * Analyses the class, solves the input parameters of its paths and returns the source of its JUnit 5
     * test. The Z3 libraries must be loaded.
     */
    public static String analyseAndGenerate(String projectId, ClassLoader projectLoader, Path sourceRoot,
            String className) {
        TestGenerationFacade facade = CoreFacadeFactory.getTestGenerationFacade();
        facade.initSourceCodeExtractor(projectId, List.of(sourceRoot.toString()));
        ClassInformation classInformation = facade.buildClassInformation(projectId, projectLoader, className);
        ClassModel classModel = facade.createClassModel(projectId, projectLoader, classInformation);
        TestInputParameters parameters = facade.extractTestInputParameters(projectId, projectLoader, classModel);

        List<MethodAndPathsPair> pathsToSolve = parameters.getMethods().stream().map(method -> {
            String signature = method.getMethod().getSourceCodeSignature();
            return new MethodAndPathsPair(signature, method.getPaths().stream()
                    .map(path -> new PathAndParameterPair(
                            PathFinderUtil.findReferencePath(classModel, signature, path.getTestPathName()), path, null))
                    .toList());
        }).toList();
        List<MethodAndSolvedPathsResult> solved =
                facade.recalculateSuggestedValues(projectId, projectLoader, classModel, pathsToSolve);
        for (MethodAndSolvedPathsResult result : solved) {
            for (MethodInputParameters method : parameters.getMethods()) {
                if (method.getMethod().getSourceCodeSignature().equals(result.getMethodSignature())) {
                    result.getPathInputParameters().forEach(solvedPath -> method.getPaths().stream()
                            .filter(path -> path.getTestPathName().equals(solvedPath.getTestPathName()))
                            .forEach(path -> path.copy(solvedPath)));
                }
            }
        }

        UnitTestPlatform junit5 = UnitTestPlatformFactory.getInstance().get("JUnit5");
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return facade.generate(projectId, projectLoader, simpleName + junit5.template().getTestFileNameSuffix(),
                parameters, junit5.template(), new TestLibraryVersion(junit5.library(), "5.11"),
                (File) null, null, Runtime.version().feature(), code -> code, false);
    }
}
