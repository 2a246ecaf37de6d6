/*
 * Adds to finalDoc's primary type every class or interface declared directly in oldDoc's primary
 * type. It then adds each one from newDoc's primary type whose name has not yet been added. On a
 * name clash the old nested class is kept. Classes nested more deeply are carried inside their
 * enclosing class and are not checked by name.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges nested classes from existing and newly generated source, deduplicating by class name.
 */
public class NestedClassesReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        mergeNestedClasses(ReconciliatorUtil.getPrimaryType(oldDoc), ReconciliatorUtil.getPrimaryType(newDoc), ReconciliatorUtil.getPrimaryType(finalDoc));
    }

    private void mergeNestedClasses(TypeDeclaration<?> oldClass,
                                    TypeDeclaration<?> newClass,
                                    TypeDeclaration<?> finalClass) {
        List<ClassOrInterfaceDeclaration> oldNestedClasses = getNestedClasses(oldClass);
        List<ClassOrInterfaceDeclaration> newNestedClasses = getNestedClasses(newClass);
        // Names are recorded as classes are added, so two same-named nested classes within newDoc
        // also collapse to the first one.
        List<String> uniqueNestedClassList = new ArrayList<>();
        for (ClassOrInterfaceDeclaration candidate : oldNestedClasses) {
            // Old nested classes are added without any name check.
            finalClass.addMember(candidate);
            uniqueNestedClassList.add(candidate.getNameAsString());
        }
        for (ClassOrInterfaceDeclaration candidate : newNestedClasses) {
            if(!uniqueNestedClassList.contains(candidate.getNameAsString())) {
                finalClass.addMember(candidate);
                uniqueNestedClassList.add(candidate.getNameAsString());
            }
        }
    }

    private static List<ClassOrInterfaceDeclaration> getNestedClasses(TypeDeclaration<?> type) {
        List<ClassOrInterfaceDeclaration> list = new ArrayList<>();
        for (BodyDeclaration<?> declaration : type.getMembers()) {
            // Only ClassOrInterfaceDeclaration members are collected; enums, records and
            // annotation types declared in the class are not.
            if (declaration instanceof ClassOrInterfaceDeclaration classDecl) {
                list.add(classDecl);
            }
        }
        return list;
    }
}
