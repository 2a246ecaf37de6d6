package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.List;

/**
 * Merges statements inside methods selected by configured annotation names.
 */
public class AnnotatedBodyReconciliator implements TestCodeReconciliator {

    private List<String> annotationNames;

    /**
     * Both lists hold methods selected by annotationNames. Old method bodies are merged in place
     * first, then copied onto oldClassDecl.
     */
    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {

        List<MethodDeclaration> newMethods = findAnnotatedMethods(newDoc, annotationNames);
        List<MethodDeclaration> oldMethods = findAnnotatedMethods(oldDoc, annotationNames);
        // Mutates the statement lists of oldDoc's methods. The loop below then reads those merged
        // bodies.
        mergeMethodBodies(newMethods, oldMethods);
        oldMethods.forEach(oldMethod -> {
            // Skipped when oldClassDecl declares no method with this name. With
            // overloads, only the first one is updated.
            List<MethodDeclaration> targetMethods=oldClassDecl.getMethodsByName(oldMethod.getNameAsString());
            if(targetMethods.isEmpty()){
                return;
            }
            MethodDeclaration targetMethod=targetMethods.get(0);
            if(oldMethod.getBody().isPresent()){
                targetMethod.setBody(oldMethod.getBody().get());
            }

        });

    }

    /**
     * This method filters a given compilation unit for methods that have any of the specified annotations.
     * It uses a list of annotation names to find the matching methods.
     *
     * @param doc                the CompilationUnit to search through
     * @param annotationNameList the list of annotation names to match
     * @return List of MethodDeclaration that have matching annotations
     */
    public static List<MethodDeclaration> findAnnotatedMethods(CompilationUnit doc, List<String> annotationNameList) {
        // A method is selected if at least one of the listed annotation names is present.
        return ReconciliatorUtil.getPrimaryMethods(doc).stream()
                .filter(method -> annotationNameList.stream().anyMatch(method::isAnnotationPresent))
                .toList();
    }

    /**
     * Appends statements of each new method to the body of the old method with the same name,
     * taking the statements not already present (ReconciliatorUtil#containsNode returns true
     * when no statement of the list matches).
     *
     * @param newMethods The source list of methods with latest code
     * @param oldMethods The target list of methods to update
     */
    private void mergeMethodBodies(List<MethodDeclaration> newMethods,
                                   List<MethodDeclaration> oldMethods) {
        // Pairs methods by name only, and only when both sides have a body. Matching statements
        // are appended after the old statements, in the order they appear in the new body.
        newMethods.forEach(newMethod ->
                oldMethods.stream()
                        .filter(oldMethod ->
                                oldMethod.getNameAsString().equals(newMethod.getNameAsString()) &&
                                        oldMethod.getBody().isPresent() &&
                                        newMethod.getBody().isPresent())
                        .map(oldMethod -> oldMethod.getBody().get().getStatements())
                        .forEachOrdered(oldMethodBody ->
                                newMethod.getBody().get().getStatements().stream()
                                        .filter(newStatement -> ReconciliatorUtil.containsNode(oldMethodBody, newStatement))
                                        .forEach(oldMethodBody::add)));

    }

    /**
     * The name list is stored as given; it is not copied.
     */
    public AnnotatedBodyReconciliator(List<String> names){
        this.annotationNames=names;
    }
}
