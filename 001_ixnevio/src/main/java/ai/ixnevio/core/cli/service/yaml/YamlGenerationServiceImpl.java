/*
 * Generates the input-parameter YAML for one class. Both public methods funnel into generate,
 * differing only in where the jar path comes from. generate extracts the Z3 native libraries from
 * the jar into projectRoot/.ixnevio/extractedLibs. It then replaces the shared execution context
 * with a loader over the module path, loads the referenced class through it without initializing
 * it, and passes the class plus both library paths to InputParameterCreatorCLI. The class must be
 * loaded after the context swap, since generateYamlFile reads the loader from
 * ExecutionContextHolder.
 */
package ai.ixnevio.core.cli.service.yaml;

import ai.ixnevio.core.common.constants.CLIConstants;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.util.InputParameterCreatorCLI;
import ai.ixnevio.test.commons.classloader.DefaultClassLoader;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class YamlGenerationServiceImpl implements YamlGenerationService {

    /**
     * Created once in the constructor and reused by every generate call.
     */
    JarExtractor jarExtractor;

    public YamlGenerationServiceImpl(){
        jarExtractor = new JarExtractor();
    }
    private static void generateYamlFile(String projectRoot, String fileReferencePath, String absoluteLibZ3Path, String absoluteLibZ3JavaPath, String modulePath) throws IOException {
        // fileReferencePath is used as the class name to load, resolved through the loader that
        // setUpClassLoader just installed.
        Class<?> classReference = ExecutionContextHolder.get().getClassLoader().safeLoadWithoutInitialize(fileReferencePath);
        log.info("Class for Yaml generation :  {}", classReference);
        InputParameterCreatorCLI inputParameterCreatorCLI = new InputParameterCreatorCLI();
        inputParameterCreatorCLI.generateInputParameterYamlFile(projectRoot, classReference, absoluteLibZ3Path, absoluteLibZ3JavaPath, modulePath);
    }

    /**
     * The context name is the last path segment, ignoring trailing separators, or the whole path
     * when it has no separator; the new loader delegates to the previous context's loader.
     */
    private static void setUpClassLoader(String projectRoot) {
        DefaultClassLoader defaultClassLoader = new DefaultClassLoader();
        URLClassLoader urlClassLoader = defaultClassLoader.load(projectRoot, ExecutionContextHolder.get().getClassLoader().getClassLoader());
        String trimmedRoot = projectRoot.replaceAll(Pattern.quote(CLIConstants.FILE_SEPARATOR) + "+$", "");
        ExecutionContextHolder.set(new ContextWrapper(trimmedRoot.substring(trimmedRoot.lastIndexOf(CLIConstants.FILE_SEPARATOR) + 1), urlClassLoader));
    }

    @Override
    public void generateYaml(String projectRoot, String fileReferencePath, String modulePath) throws IOException {
        // This entry point expects the jar under a fixed file name directly inside projectRoot.
        String jarPath = projectRoot + CLIConstants.FILE_SEPARATOR + "ixnevio-cli-0.1-SNAPSHOT.jar";
        generate(projectRoot, fileReferencePath, modulePath,jarPath);
    }

    private void generate(String projectRoot, String fileReferencePath, String modulePath,String jarPath) throws IOException {
        // Libraries end up in projectRoot/.ixnevio/extractedLibs.
        String buildDir = projectRoot + CLIConstants.FILE_SEPARATOR + ".ixnevio";
        // Extraction runs before the context swap, so if it throws, the execution context is left
        // unchanged.
        Pair<String, String> result = jarExtractor.extractLibraries(jarPath, buildDir);

        String absoluteLibZ3Path = result.getLeft();
        String absoluteLibZ3JavaPath = result.getRight();

        // The loader is built from modulePath rather than projectRoot, so the context is named
        // after the module path's last segment.
        setUpClassLoader(modulePath);

        generateYamlFile(projectRoot, fileReferencePath, absoluteLibZ3Path, absoluteLibZ3JavaPath, modulePath);
    }

    @Override
    public void generateYamlForVsCode(String jarPath, String projectRoot, String fileReferencePath, String modulePath) throws IOException {
        // The caller supplies the jar's location instead of the fixed name under projectRoot.
        generate(projectRoot, fileReferencePath, modulePath,jarPath);
    }
}
