/*
 * Copies the comment of each commented method in newDoc's primary type onto the first same-named
 * method of finalDoc's primary type. The copy happens only when that target method is among the
 * values of the map that ReconciliatorUtil.mapMethodsByComment builds from finalDoc's methods.
 * That map is built once, before any comment is replaced. Methods without a comment, and methods
 * with no same-named method in the final class, are left alone.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.Comment;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Copies method comments from newly generated methods to existing matching methods.
 */
public class CommentsReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        NodeList<BodyDeclaration<?>> members = ReconciliatorUtil.getPrimaryType(newDoc).getMembers();
        TypeDeclaration<?> finalClass = ReconciliatorUtil.getPrimaryType(finalDoc);
        Map<String, MethodDeclaration> methods = ReconciliatorUtil.mapMethodsByComment(finalClass.getMethods());
        members.forEach(member -> {
            // Members that are not methods, such as fields or nested types, are skipped.
            if (member instanceof MethodDeclaration method) {
                Optional<Comment> comment = member.getComment();
                if (comment.isEmpty()) {
                    return;
                }

                List<MethodDeclaration> existingMethods = finalClass.getMethodsByName(method.getNameAsString());
                if (existingMethods.isEmpty()) {
                    return;
                }
                // With overloads, only the first same-named method in the final class is
                // considered, and only if the map holds it.
                if (methods.containsValue(existingMethods.get(0))) {
                    existingMethods.get(0).setComment(comment.get());
                }
            }
        });
    }
}
