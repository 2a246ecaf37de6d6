/*
 * Loads YAML test-input files into TestInputParameters keyed by file path, from a mix of single
 * files and folders. Each path ending in .yaml or .yml is read directly, and any other path is
 * treated as a folder whose YAML files are read one level deep. Files whose names end in
 * Codeless.yaml are parsed as InputYAML and translated; all others are parsed directly as
 * TestInputParameters. One shared instance is created lazily.
 */
package ai.ixnevio.core.cli.service;

import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.input.translator.TestInputParameterTranslator;
import ai.ixnevio.core.input.yaml.InputYAML;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class YamlLoader {
    private static final AtomicReference<YamlLoader> INSTANCE = new AtomicReference<>();
    private YamlLoader() {
        // private constructor
        // This prevents instantiation from other classes
    }
    /**
     * Lazy singleton without locking: racing threads may each build an instance, but compareAndSet
     * keeps only the first and the rest adopt it.
     */
    public static YamlLoader getInstance() {
        YamlLoader result = INSTANCE.get();
        if (result == null) {
            YamlLoader newInstance = new YamlLoader();
            if (INSTANCE.compareAndSet(null, newInstance)) {
                result = newInstance;
            } else {
                result = INSTANCE.get();
            }
        }
        return result;
    }
    public Map<String, TestInputParameters> loadYamlFiles(String... paths)
            throws IOException {
        Map<String, TestInputParameters> yamlObjects = new HashMap<>();
        for (String path : paths) {
            Path file = Path.of(path);
            // The extension check ignores case here, so "a.YAML" counts as a file, while other
            // paths go to the folder branch.
            if (path.toLowerCase().endsWith(".yaml") || path.toLowerCase().endsWith(".yml")) {
                processYamlFile(path, file, yamlObjects);
            } else {
                loadYamlFilesInFolder(path, yamlObjects);
            }
        }
        return yamlObjects;
    }

    private void loadYamlFilesInFolder(String folderPath, Map<String, TestInputParameters> yamlObjects) throws IOException {
        File folder = new File(folderPath);
        // listFiles returns null when the path is not a directory or cannot be read, so such paths
        // are skipped without error.
        File[] files = folder.listFiles();

        if (files != null) {
            for (File file : files) {
                // Unlike the top-level check, this match is case-sensitive and ignores subfolders,
                // so "b.YML" in a folder is not loaded.
                if (file.isFile() && (file.getName().endsWith(".yaml") || file.getName().endsWith(".yml"))) {
                    processYamlFile(file.getAbsolutePath(), file.toPath(), yamlObjects);
                }
            }
        }
    }

    private void processYamlFile(String path, Path file, Map<String, TestInputParameters> yamlObjects) throws IOException {
        // The suffix match ignores case, so "fooCODELESS.yaml" is also treated as codeless, but
        // "fooCodeless.yml" is not.
        boolean codelessVersion = path.toLowerCase().endsWith("Codeless.yaml".toLowerCase());
        if (codelessVersion) {
            InputYAML yamlObject = TestClassUtil.getYaml(InputYAML.class, file);
            TestInputParameters parameters = TestInputParameterTranslator.getInstance().translate(yamlObject);
            // Keys are the path strings, so the same file reached by two different strings is
            // loaded twice, and a repeated string overwrites the earlier entry.
            yamlObjects.put(path, parameters);
        } else {
            yamlObjects.put(path, TestClassUtil.getYaml(TestInputParameters.class, file));
        }
    }

}
