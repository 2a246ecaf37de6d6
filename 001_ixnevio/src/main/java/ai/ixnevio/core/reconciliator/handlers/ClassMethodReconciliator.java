/*
 * Copies the bodies of methods carrying any of the given annotations from the old test file into
 * the class declaration. First, each new method's statements that ReconciliatorUtil judges unique
 * are appended to the old method of the same name; then each old method with a body has that
 * merged body set on the first same-named method of the target class.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ClassMethodReconciliator implements TestCodeReconciliator {

	/**
	 * Annotation names checked with isAnnotationPresent; a method qualifies when any one of them
	 * is present.
	 */
	private List<String> annotationNames;

	@Override
	public void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration,
			CompilationUnit finalCompilationUnit, TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {
		List<MethodDeclaration> newMethods = getMethodsWithAnnotations(newTestFile, annotationNames);
		List<MethodDeclaration> oldMethods = getMethodsWithAnnotations(oldTestFile, annotationNames);

		// Mutates the old file's method bodies in place, so the loop below installs the old
		// statements plus the new ones.
		reconcileMethodsWithSameNames(newMethods, oldMethods);

		oldMethods.forEach(oldMethod -> {
			// Uses the first method of that name. A method the target class does not hold is
			// skipped.
			List<MethodDeclaration> methodsByName = classDeclaration.getMethodsByName(oldMethod.getNameAsString());
			if (methodsByName.isEmpty()) {
				return;
			}
			MethodDeclaration methodByName = methodsByName.get(0);
			if (oldMethod.getBody().isPresent()) {
				methodByName.setBody(oldMethod.getBody().get());
			}
		});
	}

	public static List<MethodDeclaration> getMethodsWithAnnotations(CompilationUnit cu, List<String> annotationNames) {
		return ReconciliatorUtil.getMethods(cu).stream()
			.filter(md -> annotationNames.stream().anyMatch(md::isAnnotationPresent))
			.toList();
	}

	/**
	 * Example: old setUp has a(); b(); and new setUp has b(); c(); if isUnique rejects b() and
	 * accepts c(), the old body becomes a(); b(); c(). Pairs where either side has no body are
	 * skipped.
	 */
	private void reconcileMethodsWithSameNames(List<MethodDeclaration> newMethods, List<MethodDeclaration> oldMethods) {
		newMethods.forEach(newMethod -> oldMethods.stream()
			.filter(oldMethod -> oldMethod.getNameAsString().equals(newMethod.getNameAsString())
				&& oldMethod.getBody().isPresent() && newMethod.getBody().isPresent())
			.map(oldMethod -> oldMethod.getBody().get().getStatements())
			.forEachOrdered(body -> newMethod.getBody().get().getStatements().stream()
				.filter(s -> ReconciliatorUtil.isUnique(body, s))
				.forEach(body::add)));
	}

}
