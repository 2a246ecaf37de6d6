/*
 * Copies method comments from the new test file onto the final compilation unit's type. For each
 * method of the new type that has a comment, the first same-named method in the final unit
 * receives it, but only when that method is among the generated test methods keyed by path
 * identifier; other methods keep their comments. The final unit must already hold the class with
 * its methods when this runs.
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

public class MethodCommentsReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit, TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {
        NodeList<BodyDeclaration<?>> newMethods = ReconciliatorUtil.getTypeDeclaration(newTestFile).getMembers();
        // Read from finalCompilationUnit, not oldTestFile, so comments land on the tree being
        // built.
        TypeDeclaration<?> oldClassTypeDeclaration = ReconciliatorUtil.getTypeDeclaration(finalCompilationUnit);

        Map<String, MethodDeclaration> oldGeneratedTestMethodsMapBasedOnUUID = ReconciliatorUtil.getGeneratedTestMethodsMapBasedOnPathIdentifier(
                oldClassTypeDeclaration.getMethods()
        );
        newMethods.forEach(method -> {
            if(method instanceof MethodDeclaration newMethodDeclaration){
                Optional<Comment> comment = method.getComment();
                // A method with no comment in the new file leaves the target's comment unchanged.
                if(comment.isEmpty()) return;

                List<MethodDeclaration> methodDeclarations = oldClassTypeDeclaration.getMethodsByName(newMethodDeclaration.getNameAsString());
                if(methodDeclarations.isEmpty()) return;

                if(oldGeneratedTestMethodsMapBasedOnUUID.containsValue(methodDeclarations.get(0))){
                    methodDeclarations.get(0).setComment(comment.get());
                }
            }
        });

    }

}
