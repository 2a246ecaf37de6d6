/*
 * Adds the platform's disabled annotation to failed test methods in a parsed test class, editing
 * the given CompilationUnit in place. Only the first type in the unit is searched, and methods are
 * matched by simple name against the failed-test list. The annotation is added as a simple name,
 * with its fully qualified name imported, so the caller must print or save the unit afterwards for
 * the change to take effect.
 */
package ai.ixnevio.test.executor.engine.postprocessing;

import ai.ixnevio.test.executor.platform.UnitTestExecutionPlatform;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;

import java.util.List;

public class DisableFailedTestCasesHandler {

    public void handle(CompilationUnit compilationUnit, List<String> failedTestNames, UnitTestExecutionPlatform platform) {
        if (failedTestNames == null || failedTestNames.isEmpty())
            return;

        // A null unit or one with no types yields null here and ends the call without changes.
        TypeDeclaration<?> typeDeclaration = compilationUnit == null ? null : compilationUnit.getTypes().getFirst().orElse(null);
        if (typeDeclaration == null)
            return;

        NodeList<BodyDeclaration<?>> methods = typeDeclaration.getMembers();
        String disabledAnnotationImport = platform.disabledAnnotation();
        // Simple name of the annotation from its fully qualified name
        String[] disabledAnnotationImportSplit = disabledAnnotationImport.split("\\.");
        // The last dot-separated segment is the simple name, so "a.b.Disabled" gives "Disabled".
        // This simple name is used both for the presence check and for the new annotation.
        String annotation =  disabledAnnotationImportSplit[disabledAnnotationImportSplit.length-1];

        methods.forEach(method -> {
            if (method instanceof MethodDeclaration methodDeclaration) {
                // Matching is by identifier only, so every overload of a failed name is annotated.
                // The presence check keeps a second run from adding a duplicate annotation.
                if (failedTestNames.contains(methodDeclaration.getName().getIdentifier())
                        && !methodDeclaration.isAnnotationPresent(annotation)) {

                    NormalAnnotationExpr annotationExpr = new NormalAnnotationExpr(StaticJavaParser.parseName(annotation), new NodeList<MemberValuePair>());
                    compilationUnit.addImport(disabledAnnotationImport);
                    // The annotation is inserted ahead of any existing ones on the method.
                    method.getAnnotations().addFirst(annotationExpr);
                }
            }
        });
    }
}
