/*
 * Merges annotated lifecycle methods into the class being built by running two
 * ClassMethodReconciliator passes over the same inputs: first with the before-method annotation
 * names BeforeAfterMethodsUtil takes from the template, then with its after-method names.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;
import ai.ixnevio.core.reconciliator.handlers.util.BeforeAfterMethodsUtil;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BeforeAndAfterMethodsReconciliator implements TestCodeReconciliator {

	/**
	 * Template from which both annotation name lists are derived on every call; it is fixed at
	 * construction.
	 */
	private UnitTestLibraryTemplate template;

	@Override
	public void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit,
			TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {

		// reconcile preexisting Before methods
		var beforeMethodsReconciliator = new ClassMethodReconciliator(BeforeAfterMethodsUtil.getBeforeMethods(template));
		beforeMethodsReconciliator.reconcile(oldTestFile, newTestFile, classDeclaration, finalCompilationUnit, currentTestInputParams, savedTestInputParams);

		// reconcile preexisting After methods
		var afterMethodsReconciliator = new ClassMethodReconciliator(BeforeAfterMethodsUtil.getAfterMethods(template));
		// Runs after the before pass on the same classDeclaration, so both passes see and change
		// one shared tree.
		afterMethodsReconciliator.reconcile(oldTestFile, newTestFile, classDeclaration, finalCompilationUnit, currentTestInputParams, savedTestInputParams);
	}
}
