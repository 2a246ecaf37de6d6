/*
 * Rewrites the member list of oldClassDecl with fields merged from oldDoc and newDoc. Each new
 * field replaces the old field that ReconciliatorUtil.findMatchingField returns, keeping that
 * field's position, or is appended after all fields if nothing matches. The members are then
 * rebuilt as the fields, then the other non-method members, and finally the methods captured
 * before the rebuild.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Updates existing fields with the newly generated declarations and appends fields that do not exist yet.
 */
public class FieldsReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        List<FieldDeclaration> oldClassFields = new ArrayList<>(ReconciliatorUtil.getPrimaryFields(oldDoc));
        // Captured before setMembers replaces the member list, so the methods can be added back
        // after the fields.
        List<MethodDeclaration> oldClassMethods = oldClassDecl.getMethods();

        for (FieldDeclaration newField : ReconciliatorUtil.getPrimaryFields(newDoc)) {
            Optional<FieldDeclaration> existing = ReconciliatorUtil.findMatchingField(oldClassFields, newField);
            if (existing.isPresent()) {
                // Replacing at the matched index keeps the old declaration order instead of moving
                // the updated field to the end.
                oldClassFields.set(oldClassFields.indexOf(existing.get()), newField);
                continue;
            }
            oldClassFields.add(newField);
        }

        // Members are rebuilt as all fields, then any other member of oldClassDecl
        // (such as a constructor, initializer or nested class), then all methods.
        List<BodyDeclaration<?>> members = new ArrayList<>(oldClassFields);
        for (BodyDeclaration<?> member : oldClassDecl.getMembers()) {
            // Fields and methods are excluded here because they are added from oldClassFields and
            // oldClassMethods.
            if (!(member instanceof FieldDeclaration) && !(member instanceof MethodDeclaration)) {
                members.add(member);
            }
        }
        members.addAll(oldClassMethods);
        oldClassDecl.setMembers(new NodeList<>(members));
    }
}
