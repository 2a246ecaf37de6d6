/*
 * For each annotated method of newDoc's primary type that has a same-named method in oldDoc's
 * primary type, merges the two annotation lists and writes the result onto both methods. The old
 * method's annotations set the order, and each annotation name present in the new method replaces
 * the old group of that name. Disabled is then dropped when the old method's key is found in the
 * path index built from the instrumented YAML and that path is not flagged disabled. Only the
 * first same-named old method is used.
 */
package ai.ixnevio.core.reconciliator.handlers;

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
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Merges method annotations from the new source into the old one and removes Disabled
 * when the matching YAML path is not marked as disabled.
 */
public class DisabledAnnotationReconciliator implements TestCodeReconciliator {

    private static final String DISABLED_ANNOTATION = "Disabled";

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        NodeList<BodyDeclaration<?>> members = ReconciliatorUtil.getPrimaryType(newDoc).getMembers();
        TypeDeclaration<?> oldClass = ReconciliatorUtil.getPrimaryType(oldDoc);
        Map<String, MethodDeclaration> oldMethodMap = ReconciliatorUtil.mapMethodsByComment(oldClass.getMethods());
        Map<String, PathInputParameters> disabledPathMap = ReconciliatorUtil.indexPathsByUuid(oldYamlInstrumentedData);
        members.forEach(member -> {
            if (member instanceof MethodDeclaration method) {
                NodeList<AnnotationExpr> annotations = member.getAnnotations();
                // A method in newDoc without annotations is skipped, so its old counterpart keeps
                // its annotations unchanged.
                if (annotations == null || annotations.isEmpty()) {
                    return;
                }
                List<MethodDeclaration> existingMethods = oldClass.getMethodsByName(method.getNameAsString());

                if (existingMethods.isEmpty()) {
                    return;
                }

                mergeAnnotations(oldMethodMap, disabledPathMap, method, annotations, existingMethods);
            }
        });
    }

    private void mergeAnnotations(Map<String, MethodDeclaration> oldMethodMap, Map<String, PathInputParameters> disabledPathMap,
                                  MethodDeclaration method, NodeList<AnnotationExpr> annotations, List<MethodDeclaration> existingMethods) {
        // The merge runs only if the first same-named old method is one of the map's values;
        // otherwise neither method is changed.
        if (oldMethodMap.containsValue(existingMethods.get(0))) {
            // A LinkedHashMap grouping annotations by simple name. Re-putting an existing name replaces
            // the group but keeps its original position. Old order is preserved, and names that are only new
            // are appended at the end.
            Map<String, List<AnnotationExpr>> annotationMap = CollectionUtils.emptyIfNull(existingMethods.get(0).getAnnotations())
                    .stream()
                    .collect(Collectors.groupingBy(NodeWithName::getNameAsString,
                            LinkedHashMap::new, Collectors.toList()));

            // Example: old @Test @Disabled @Tag("a") and new @Test @Tag("b") give the new @Test,
            // then @Disabled, then @Tag("b"), in that order. Each group is replaced whole, so all
            // old annotations sharing a name give way to the new method's annotations of that
            // name.
            annotationMap.putAll(CollectionUtils.emptyIfNull(annotations)
                    .stream()
                    .collect(Collectors.groupingBy(AnnotationExpr::getNameAsString,
                            LinkedHashMap::new, Collectors.toList())));

            // This is null when no map entry holds the method, and the blank check below then
            // skips removal. Disabled is also kept when the key has no indexed path.
            String key = findMethodKey(oldMethodMap, existingMethods.get(0));

            if (StringUtils.isNotBlank(key) && disabledPathMap.containsKey(key) &&
                    !disabledPathMap.get(key).isDisabled()) {
                // A Disabled annotation is removed here whether it came from the old method or the
                // new one.
                annotationMap.remove(DISABLED_ANNOTATION);
            }

            NodeList<AnnotationExpr> mergedAnnotations = new NodeList<>(annotationMap.values().stream()
                    .flatMap(List::stream)
                    .collect(Collectors.toList()));

            method.setAnnotations(mergedAnnotations);
            existingMethods.get(0).setAnnotations(mergedAnnotations);
        }
    }

    /**
     * Scans the entries in order and returns the first key whose value equals the method, or null
     * when none does; the match uses MethodDeclaration.equals, not identity.
     */
    public String findMethodKey(Map<String, MethodDeclaration> oldMethods, MethodDeclaration method) {
        return oldMethods.entrySet().stream()
                .filter(entry -> entry.getValue()
                        .equals(method))
                .findFirst()
                .map(Map.Entry::getKey)
                .orElse(null);
    }
}
