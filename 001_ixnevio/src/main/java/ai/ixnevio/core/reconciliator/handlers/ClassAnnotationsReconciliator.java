/*
 * Builds the test class's annotation list as a union keyed by annotation name: every annotation of
 * the old file's type is kept in its order, and an annotation from the new file's type is appended
 * only when no annotation of that name is present yet.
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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ClassAnnotationsReconciliator implements TestCodeReconciliator {

	@Override
	public void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit,
			TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {
		List<AnnotationExpr> annotationExpressions = new ArrayList<>(ReconciliatorUtil.getTypeDeclaration(oldTestFile).getAnnotations());
		List<String> annotationNames = new ArrayList<>();
		annotationExpressions.forEach(annotationExpr -> annotationNames.add(annotationExpr.getNameAsString()));
		// Example: old @A, @B and new @B(x), @C, @C give @A, @B, @C; the old @B wins, and the name
		// recorded just below keeps the second new @C out.
		ReconciliatorUtil.getTypeDeclaration(newTestFile).getAnnotations().stream()
			.filter(annotationExpression -> !annotationNames.contains(annotationExpression.getNameAsString())).forEach(annotationExpression -> {
				annotationExpressions.add(annotationExpression);
				annotationNames.add(annotationExpression.getNameAsString());
			});
		classDeclaration.setAnnotations(new NodeList<>(annotationExpressions));
	}
}
