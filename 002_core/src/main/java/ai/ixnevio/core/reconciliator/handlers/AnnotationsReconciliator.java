/*
 * Builds the primary-class annotation list for oldClassDecl as the union of the old and new
 * primary types' annotations, matched by annotation name. The old annotations come first, in their
 * order, followed by each new annotation whose name is not yet taken. The resulting list then
 * replaces the annotations of oldClassDecl.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines primary-class annotations and skips duplicates by annotation name.
 */
public class AnnotationsReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        // Copied into a new ArrayList so that adding the new annotations below does not change the
        // old type's own annotation list while it is being read.
        List<AnnotationExpr> allAnnotations =
                new ArrayList<>(ReconciliatorUtil.getPrimaryType(oldDoc).getAnnotations());

        List<String> unionAnnotationNames = new ArrayList<>();
        allAnnotations.forEach(annotation -> unionAnnotationNames.add(annotation.getNameAsString()));

        // Names are recorded as annotations are accepted, so if newDoc has two annotations with
        // the same name, only the first is kept; e.g. old @Tag plus new @Tag and @Slow gives the
        // old @Tag followed by @Slow.
        ReconciliatorUtil.getPrimaryType(newDoc).getAnnotations().stream()
                .filter(annotation -> !unionAnnotationNames.contains(annotation.getNameAsString()))
                .forEach(annotation -> {
                    allAnnotations.add(annotation);
                    unionAnnotationNames.add(annotation.getNameAsString());
                });

        oldClassDecl.setAnnotations(new NodeList(allAnnotations));
    }
}
