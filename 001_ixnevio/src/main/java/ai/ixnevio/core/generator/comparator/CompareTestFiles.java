/*
 * Compares the @Test methods of two Java test files by name and labels each one SAME, CHANGED,
 * DELETED or ADDED. compare builds a name-to-method map for each file. compareMethods then walks
 * the union of the names, and compareSingleMethod picks the status from which map holds each name.
 * It asks the normalizer only when both maps hold the name. A file that cannot be found gives an
 * empty map, so every method of the other file comes out as ADDED or DELETED.
 */
package ai.ixnevio.core.generator.comparator;

import ai.ixnevio.core.facade.CompareTestFilesResult;
import ai.ixnevio.core.facade.TestMethodResult;
import ai.ixnevio.core.facade.TestMethodStatus;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompareTestFiles {

    public CompareTestFilesResult compare(File sourceTestFile, File targetTestFile) {
        MethodExtractor extractor = new MethodExtractor();
        Map<String, MethodDeclaration> sourceMethodsMap = extractor.extractTestMethods(sourceTestFile);
        Map<String, MethodDeclaration> targetMethodsMap = extractor.extractTestMethods(targetTestFile);

        List<TestMethodResult> results = compareMethods(sourceMethodsMap, targetMethodsMap);

        return new CompareTestFilesResult(results);
    }

    private List<TestMethodResult> compareMethods(Map<String, MethodDeclaration> sourceMethodsMap,
                                                  Map<String, MethodDeclaration> targetMethodsMap) {
        List<TestMethodResult> results = new ArrayList<>();

        // The union of both key sets gives each name exactly one result; e.g. source {a, b} and
        // target {b, c} give three results, with b compared.
        Set<String> allMethodNames = new HashSet<>(sourceMethodsMap.keySet());
        allMethodNames.addAll(targetMethodsMap.keySet());

        // HashSet iteration order is unspecified, so the returned results come in no particular
        // order.
        for (String methodName : allMethodNames) {
            TestMethodResult result = compareSingleMethod(methodName,
                    sourceMethodsMap.get(methodName),
                    targetMethodsMap.get(methodName));
            results.add(result);
        }

        return results;
    }

    private TestMethodResult compareSingleMethod(String methodName,
                                                 MethodDeclaration sourceMethod,
                                                 MethodDeclaration targetMethod) {
        MethodNormalizer normalizer = new MethodNormalizer();
        if (sourceMethod != null && targetMethod != null) {
            // Method exists in both source and target
            return methodsAreSame(sourceMethod, targetMethod, normalizer)
                    ? new TestMethodResult(methodName, TestMethodStatus.SAME)
                    : new TestMethodResult(methodName, TestMethodStatus.CHANGED);
        } else if (sourceMethod != null) {
            // Method exists only in source
            return new TestMethodResult(methodName, TestMethodStatus.DELETED);
        } else {
            // Method exists only in target
            return new TestMethodResult(methodName, TestMethodStatus.ADDED);
        }
    }

    /**
     * Methods count as the same when their normalized text matches, so edits to comments alone, or
     * consistent renames of fields and locals, do not make a method CHANGED.
     */
    private boolean methodsAreSame(MethodDeclaration method1, MethodDeclaration method2,
                                          MethodNormalizer normalizer) {
        String body1 = normalizer.normalize(method1);
        String body2 = normalizer.normalize(method2);
        return body1.equals(body2);
    }
}
