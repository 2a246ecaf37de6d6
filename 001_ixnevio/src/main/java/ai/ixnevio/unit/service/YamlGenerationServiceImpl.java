/*
 * Generates an input-parameter YAML file for one class of a module. generateYaml first unpacks
 * libraries from the executable jar. It then installs a class loader for the module in the shared
 * ExecutionContextHolder, and only after that loads the class and hands it to
 * InputParameterCreatorCLI. setUpClassLoader must run before generateYamlFile, because
 * generateYamlFile reads the loader back from the holder.
 */
package ai.ixnevio.unit.service;

import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.util.InputParameterCreatorCLI;
import ai.ixnevio.test.commons.classloader.DefaultClassLoader;
import ai.ixnevio.unit.JarExtractor;

import java.io.IOException;
import java.net.URLClassLoader;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamlGenerationServiceImpl implements YamlGenerationService {

    private static final Logger log = LoggerFactory.getLogger(YamlGenerationServiceImpl.class);

    @Override
    public void generateYaml(final String projectRoot, final String fileReferencePath, final String modulePath) throws IOException {

        // The executable jar must sit directly under projectRoot. Libraries extracted from it go
        // into projectRoot/.ixnevio.
        final String jarPath = projectRoot + "/ixnevio-cli-test-generation-exec-fat-0.1-SNAPSHOT.jar";
        // For example, projectRoot "/work" gives "/work/.ixnevio".
        String buildDir = (projectRoot + "/.ixnevio");

        // The pair's left and right values are passed on as the two absolute Z3 library paths.
        final Pair<String, String> result = new JarExtractor(jarPath, buildDir).extractLibraries();
        final String absoluteLibZ3Path = result.getLeft();
        final String absoluteLibZ3JavaPath = result.getRight();

        // The loader is built from the module path, not from projectRoot, so classes are resolved
        // within the module.
        setUpClassLoader(modulePath);
        generateYamlFile(projectRoot, fileReferencePath, absoluteLibZ3Path, absoluteLibZ3JavaPath, modulePath);
    }

    private static void generateYamlFile(final String projectRoot,
                                         final String fileReferencePath,
                                         final String absoluteLibZ3Path,
                                         final String absoluteLibZ3JavaPath,
                                         final String modulePath) throws IOException {
        // Reads the loader that setUpClassLoader stored in the holder.
        final Class<?> classReference = ExecutionContextHolder.get().getClassLoader().safeLoadWithoutInitialize(fileReferencePath);
        log.info("Class for Yaml generation :  {}", classReference);

        final var inputParameterCreatorCLI = new InputParameterCreatorCLI();
        inputParameterCreatorCLI.generateInputParameterYamlFile(projectRoot, classReference, TestType.UNIT_TEST, absoluteLibZ3Path, absoluteLibZ3JavaPath, modulePath);
    }

    /**
     * The context is named after the last path segment, so "/work/app/core" gives "core". Trailing
     * "/" characters are ignored. A path with no "/" is used whole.
     */
    private static void setUpClassLoader(final String projectRoot) {
        final var defaultClassLoader = new DefaultClassLoader();
        final URLClassLoader urlClassLoader = defaultClassLoader.load(projectRoot, null);
        final String trimmedRoot = projectRoot.replaceAll("/+$", "");
        // Stores the context that generateYamlFile reads. For example, "/work/app/core//" trims to
        // "/work/app/core" and names the context "core".
        ExecutionContextHolder.set(new ContextWrapper(trimmedRoot.substring(trimmedRoot.lastIndexOf("/") + 1), urlClassLoader));
    }

}
