/*
 * Rebuilds the method set of oldClassDecl in an ordered map from name to method and appends the
 * map's non-null values. When executed YAML data is present, the map is first seeded with null
 * placeholders that fix the key order: hook names from newDoc, old method names, and test path
 * names from both YAML sets, minus paths marked deleted or ignored by the system. Old methods that
 * survive the UUID exclusion and have no {...} comment marker then fill their slots, and new
 * methods overwrite them by name.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges old and new test methods, keyed by method name, and adds them to the class.
 */
public class MethodsReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        List<MethodDeclaration> newMethods = ReconciliatorUtil.getPrimaryMethods(newDoc);
        // Copied because removeExcludedMethods removes entries from this list.
        List<MethodDeclaration> oldMethods = new ArrayList<>(ReconciliatorUtil.getPrimaryMethods(oldDoc));
        Map<String, MethodDeclaration> allMethods = new LinkedHashMap<>();
        if (oldYamlExecutedData != null) {
            // Keys seeded here keep their position in the LinkedHashMap when a later put sets
            // their value, so this step fixes the output order.
            collectHookAndPathKeys(allMethods, oldYamlInstrumentedData, oldYamlExecutedData, newDoc, oldDoc);
        }
        removeExcludedMethods(oldMethods, oldYamlInstrumentedData);
        // Old methods are put first so that a new method with the same name replaces each of them
        // in the same slot.
        mergeMethods(oldMethods, null, allMethods, true);
        mergeMethods(newMethods, oldMethods, allMethods, false);
        // Placeholder keys that never received a method stay null and are filtered out here.
        allMethods.values().stream().filter(Objects::nonNull).forEach(oldClassDecl::addMember);
    }

    private static void collectHookAndPathKeys(Map<String, MethodDeclaration> allMethodsMap,
                                               TestInputParameters oldYamlInstrumentedData,
                                               TestInputParameters oldYamlExecutedData,
                                               CompilationUnit newDoc,
                                               CompilationUnit oldDoc) {
        List<MethodDeclaration> hookMethods1 = AnnotatedBodyReconciliator.findAnnotatedMethods(newDoc, Arrays.asList("BeforeAll", "BeforeEach", "Before", "BeforeClass"));
        List<MethodDeclaration> hookMethods2 = AnnotatedBodyReconciliator.findAnnotatedMethods(newDoc, Arrays.asList("AfterAll", "AfterEach", "After", "AfterClass"));
        // Example: new hooks setUp and tearDown, old methods setUp and testA, and YAML paths testA
        // and testB with testB deleted give the keys setUp, tearDown, testA, in that order.
        hookMethods1.forEach(hookMethod -> allMethodsMap.put(hookMethod.getNameAsString(), null));
        hookMethods2.forEach(hookMethod -> allMethodsMap.put(hookMethod.getNameAsString(), null));
        // Uses the first declared type of oldDoc rather than the helper's primary type; an oldDoc
        // with no types throws here.
        oldDoc.getTypes().get(0).getMethods().forEach(method -> allMethodsMap.put(method.getNameAsString(), null));
        oldYamlExecutedData.getMethods().stream().flatMap(method -> method.getPaths()
                .stream())
                .forEach(path -> allMethodsMap.put(path.getTestPathName(), null));
        oldYamlInstrumentedData.getMethods().stream().flatMap(method -> method.getPaths()
                        .stream())
                .forEach(path -> allMethodsMap.put(path.getTestPathName(), null));
        // Removal runs last, so a path marked deleted or ignored removes its name even when a hook
        // or old method supplied the same key.
        oldYamlInstrumentedData.getMethods().stream().flatMap(method -> method.getPaths()
                        .stream())
                .filter(path -> path.isDeleted() || path.isIgnoredBySystem())
                .map(PathInputParameters::getTestPathName)
                .forEach(allMethodsMap::remove);

    }

    /**
     * Removes the methods whose keys appear among the UUIDs collected from the YAML data.
     */
    private static void removeExcludedMethods(List<MethodDeclaration> methodList,
                                              TestInputParameters oldYamlInstrumentedData) {
        Map<String, MethodDeclaration> methodMap = ReconciliatorUtil.mapMethodsByComment(methodList);
        List<String> uuids = ReconciliatorUtil.collectUuids(oldYamlInstrumentedData);
        methodMap
                .forEach((k, v) -> {
                    // List.remove(Object) uses MethodDeclaration.equals and drops only the first
                    // element of the list equal to v.
                    if (uuids.contains(k)) methodList.remove(v);
                });
    }

    /**
     * With isOld set, adds the methods whose comment holds no {...} marker;
     * otherwise adds all new methods, together with the originals of copyOf methods.
     */
    public static void mergeMethods(List<MethodDeclaration> newMethods,
                                    List<MethodDeclaration> oldMethods,
                                    Map<String, MethodDeclaration> allMethodsMap, boolean isOld) {

        if (isOld) {
            collectUncommentedMethods(newMethods, allMethodsMap);
        } else {
            addCopiedMethods(newMethods, oldMethods, allMethodsMap);
        }
    }

    private static void addCopiedMethods(List<MethodDeclaration> newMethods,
                                         List<MethodDeclaration> oldMethods,
                                         Map<String, MethodDeclaration> allMethodsMap) {
        newMethods.forEach(method -> {
            if (method.getNameAsString().startsWith("copyOf")) {
                // Removing the six-character prefix is case-sensitive: copyOftestA maps to testA,
                // while copyOfTestA maps to TestA.
                String originalMethodName = method.getNameAsString().substring(6);
                oldMethods.stream().filter(oldMethod -> oldMethod.getNameAsString().equals(originalMethodName))
                        .findFirst()
                        .ifPresent(oldMethod -> allMethodsMap.put(oldMethod.getNameAsString(), oldMethod));
            }
            // A new method replaces any old method of the same name that was put earlier.
            allMethodsMap.put(method.getNameAsString(), method);
        });
    }

    private static void collectUncommentedMethods(List<MethodDeclaration> oldMethods, Map<String, MethodDeclaration> allMethodsMap) {
        oldMethods
                .forEach(method -> {
                    Optional<Comment> comment = method.getComment();
                    if (comment.isPresent()) {
                        // A comment counts as marked when its content has a brace pair, even an
                        // empty {}. Such old methods are left out and can only return as the
                        // original of a copyOf method.
                        Pattern pattern = Pattern.compile("\\{(.*?)}");
                        Matcher matcher = pattern.matcher(comment.get().getContent());
                        if (!matcher.find()) {
                            allMethodsMap.put(method.getNameAsString(), method);
                        }
                    } else {
                        allMethodsMap.put(method.getNameAsString(), method);
                    }
                });
    }
}
