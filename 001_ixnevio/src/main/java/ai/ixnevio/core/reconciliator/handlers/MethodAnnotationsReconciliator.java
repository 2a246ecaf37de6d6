/*
 * Carries annotations from previously generated test methods over to their counterparts in the new
 * file. Each annotated method of the new file's type is matched to an old generated method keyed
 * by path identifier, trying its name first and then createUuid of its name. retainAnnotations
 * merges the two annotation lists by name, with new overriding old, and then drops Disabled unless
 * the path identifier is blank or the current input parameters for that path are missing or
 * disabled. The merged list replaces the new method's annotations.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MethodAnnotationsReconciliator implements TestCodeReconciliator {

    /**
     * Group key removed from the merged annotations; it is compared with getNameAsString of each
     * annotation.
     */
    private static final String DISABLED = "Disabled";

    @Override
    public void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit, TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {
        NodeList<BodyDeclaration<?>> newMethods = ReconciliatorUtil.getTypeDeclaration(newTestFile).getMembers();
        TypeDeclaration<?> oldClassTypeDeclaration = ReconciliatorUtil.getTypeDeclaration(oldTestFile);

        Map<String, MethodDeclaration> oldGeneratedTestMethodsMapBasedOnPathIdentifier = ReconciliatorUtil.getGeneratedTestMethodsMapBasedOnPathIdentifier(oldClassTypeDeclaration.getMethods());
        // Current parameters per path identifier, used to decide whether a Disabled annotation
        // survives.
        Map<String, PathInputParameters> currentPathInputParamsMapByPathIdentifier = ReconciliatorUtil.getPathInputParamsMapByPathIdentifier(currentTestInputParams);

        newMethods.forEach(method -> {
            if(method instanceof MethodDeclaration newMethodDeclaration){
                NodeList<AnnotationExpr> annotations = method.getAnnotations();
                // New methods without annotations are left alone, so they gain nothing from the
                // old method.
                if(annotations == null || annotations.isEmpty()) return;
                MethodDeclaration methodDeclaration = oldGeneratedTestMethodsMapBasedOnPathIdentifier
                        .containsKey(newMethodDeclaration.getNameAsString()) ?
                        oldGeneratedTestMethodsMapBasedOnPathIdentifier.get(newMethodDeclaration.getNameAsString()) :
                        oldGeneratedTestMethodsMapBasedOnPathIdentifier.get(TestInputsExtractorUtil.createUuid(newMethodDeclaration.getNameAsString()));
                // With no old generated method under either key, the new method keeps its own
                // annotations.
                if(methodDeclaration == null) return;
                retainAnnotations(oldGeneratedTestMethodsMapBasedOnPathIdentifier, currentPathInputParamsMapByPathIdentifier, newMethodDeclaration, annotations, methodDeclaration);
            }
        });

    }

    private void retainAnnotations(Map<String, MethodDeclaration> oldGeneratedTestMethodsMapBasedOnPathIdentifier, Map<String, PathInputParameters> currentPathInputParamsMapByPathIdentifier, MethodDeclaration newMethodDeclaration, NodeList<AnnotationExpr> annotations, MethodDeclaration methodDeclaration) {
        // Holds for any method taken from the map in reconcile.
        if (oldGeneratedTestMethodsMapBasedOnPathIdentifier.containsValue(methodDeclaration)) {
            // Grouped by annotation name in old order, so repeated annotations are all kept. New
            // annotations then replace same-named groups in place, and new names go at the end.
            // Clones keep old-file nodes out of the new method.
            Map<String, List<AnnotationExpr>> annotationExprMap = CollectionUtils.emptyIfNull(methodDeclaration.getAnnotations())
                    .stream()
                    .map(AnnotationExpr::clone)
                    .collect(Collectors.groupingBy(NodeWithName::getNameAsString, LinkedHashMap::new, Collectors.toList()));
            // Example: old @Disabled @Tag("a") @Tag("b") and new @Test @Tag("c") give the groups
            // Disabled, Tag("c"), Test, in that order.
            annotationExprMap.putAll(CollectionUtils.emptyIfNull(annotations)
                    .stream()
                    .map(AnnotationExpr::clone)
                    .collect(Collectors.groupingBy(AnnotationExpr::getNameAsString, LinkedHashMap::new, Collectors.toList())));

            // Reverse lookup of the key under which the old method sits, used to find its current
            // path parameters.
            String pathIdentifier = getPathIdentifierForValue(oldGeneratedTestMethodsMapBasedOnPathIdentifier, methodDeclaration);
            PathInputParameters currentPathInputParameters = getCurrentInputParameter(currentPathInputParamsMapByPathIdentifier, pathIdentifier);

            // Disabled is removed only when the path has a non-blank identifier and current
            // parameters that are not disabled; otherwise any Disabled from old or new stays, and
            // none is ever added here.
            if(StringUtils.isNotBlank(pathIdentifier)
                    && currentPathInputParameters != null
                    && !currentPathInputParameters.isDisabled()
            )
                annotationExprMap.remove(DISABLED);

            // Flattens the groups in map order; continuing the example with an enabled path, the
            // result is @Tag("c"), @Test.
            NodeList<AnnotationExpr> annotationExprs = new NodeList<>(annotationExprMap.values().stream().flatMap(List::stream).toList());
            newMethodDeclaration.setAnnotations(annotationExprs);
        }
    }

    /**
     * Finds the current parameters for a path identifier, first by exact key, then by the first
     * key whose createUuid equals it; returns null when neither matches.
     */
    private PathInputParameters getCurrentInputParameter(Map<String, PathInputParameters> currentPathInputParamsMapByPathIdentifier, String pathIdentifier){
        if(currentPathInputParamsMapByPathIdentifier.containsKey(pathIdentifier)) return currentPathInputParamsMapByPathIdentifier.get(pathIdentifier);
        for (Map.Entry<String, PathInputParameters> entry : currentPathInputParamsMapByPathIdentifier.entrySet()) {
            String key = entry.getKey();
            if(Objects.equals(TestInputsExtractorUtil.createUuid(key), pathIdentifier)) return entry.getValue();
        }
        return null;
    }

    /**
     * Returns the key of the first entry whose value equals the given method, in the map's
     * iteration order, or null when none does.
     */
    public String getPathIdentifierForValue(Map<String, MethodDeclaration> methodDeclarationMap, MethodDeclaration methodDeclaration) {
            return methodDeclarationMap.entrySet().stream()
                    .filter(stringMethodDeclarationEntry -> stringMethodDeclarationEntry.getValue().equals(methodDeclaration))
                    .findFirst()
                    .map(Map.Entry::getKey)
                    .orElse(null);
    }
}
