/*
 * Updates the test path names in both YAML data sets from the methods of doc's primary type.
 * ReconciliatorUtil.copyUuids runs first, with the executed data as the first argument and the
 * instrumented data as the second. Every path whose UUID is a key of the method map then takes
 * that method's name.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Map;

/**
 * Copies UUIDs between the YAML data sets and renames their paths after the matching test methods.
 */
public class YamlPathReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcileYaml(CompilationUnit doc,
                              TestInputParameters oldYamlInstrumentedData,
                              TestInputParameters oldYamlExecutedData) {

        Map<String, MethodDeclaration> methodsMap = ReconciliatorUtil.mapMethodsByComment(ReconciliatorUtil.getPrimaryMethods(doc));
        // Runs before the renaming, so any UUID it sets is already visible to setTestPathNames.
        ReconciliatorUtil.copyUuids(oldYamlExecutedData, oldYamlInstrumentedData);

        setTestPathNames(oldYamlInstrumentedData, methodsMap);
        setTestPathNames(oldYamlExecutedData, methodsMap);

    }

    private static void setTestPathNames(TestInputParameters testInputParameters, Map<String, MethodDeclaration> methodsMap) {
        testInputParameters.getMethods().forEach(method -> method.getPaths()
                .forEach(path -> {
                    // Paths with no UUID, with a UUID not in the map, or mapped to a copyOf method
                    // keep their current name; e.g. a path mapped to copyOfTestA is not renamed.
                    if (path.getUuid() != null && methodsMap.containsKey(path.getUuid()) && !methodsMap.get(path.getUuid()).getNameAsString().startsWith("copyOf")) {
                        path.setTestPathName(methodsMap.get(path.getUuid()).getNameAsString());
                    }
                }));
    }
}
