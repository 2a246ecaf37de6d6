/*
 * Produces the source text of a generated test class, merging it with an existing test file when
 * asked. render first calls setup, which loads the saved file, copies its class header into an
 * empty declaration and wraps that in a new compilation unit carrying the saved package and
 * module. If setup succeeds and reconcile is true, an engine built from handlers for the template
 * and test type works on that unit, and its text is returned. Every other path returns the newly
 * generated unit's text, including when reconciliation throws.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.GeneratedTestReconciliatorEngine;
import ai.ixnevio.core.reconciliator.ReconciliatorHandlerFactory;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.TypeParameter;

import java.io.File;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class ClassRenderer {

	private final File oldTestFile;

	private final CompilationUnit newTestFile;

	private CompilationUnit alreadySavedTestFile;

	private ClassOrInterfaceDeclaration classDeclaration;

	private CompilationUnit finalCompilationUnit;

	private TestInputParameters testInputParameters;

	private TestInputParameters savedTestInputParams;

	private final List<TestCodeReconciliator> testCodeReconciliationList;

	private boolean reconcile;

	public ClassRenderer(File oldTestFile, TestOutputData outputData, UnitTestLibraryTemplate template,
			TestInputParameters parameters, TestInputParameters savedTestInputParams, TestType testType, boolean reconcile) {
		this.oldTestFile = oldTestFile;
		this.newTestFile = outputData.getCompilationUnit();
		// Handlers are chosen once per renderer from template and test type and handed to the
		// engine in render.
		this.testCodeReconciliationList = ReconciliatorHandlerFactory.getHandlers(template, testType);
		this.testInputParameters = parameters;
		this.savedTestInputParams = savedTestInputParams;
		this.reconcile = reconcile;
	}

	public String render() {
		// setup runs before reconcile is checked, so the saved file is loaded even when reconcile
		// is false.
		if(setup() && reconcile) {
			try {
				GeneratedTestReconciliatorEngine reconciliation = new GeneratedTestReconciliatorEngine(this.testCodeReconciliationList);
				reconciliation.reconcile(newTestFile, alreadySavedTestFile, classDeclaration, finalCompilationUnit, testInputParameters, savedTestInputParams);
				return finalCompilationUnit.toString();
			} catch (Exception e) {
				log.info("Test code reconciliation skipped due to : {}", e.getClass().getSimpleName());
				log.error("error while performing test code reconciliation", e);
				return newTestFile.toString();
			}
		}
		return newTestFile.toString();
	}

	private boolean setup() {
		// A null or nonexistent old file leaves nothing to merge with, so render returns the new
		// file unchanged.
		if (this.oldTestFile != null && oldTestFile.exists()) {
			this.alreadySavedTestFile = ReconciliatorUtil.loadSavedTestFile(this.oldTestFile);
			if (initializeClassDeclaration()) {
				initializeFinalCompilationUnit();
				return true;
			}
		}
		return false;
	}

	// Copies the saved test class header (modifiers, annotations, name) into an empty class declaration
	private boolean initializeClassDeclaration() {
		// A saved file with no type declaration returns false, so setup fails.
		TypeDeclaration<?> typeDeclaration = ReconciliatorUtil.getTypeDeclaration(alreadySavedTestFile);
		if (typeDeclaration != null) {
			// The false argument makes a class rather than an interface, and the type parameters,
			// the three type lists and the body all start empty.
			this.classDeclaration = new ClassOrInterfaceDeclaration(typeDeclaration.getModifiers(),
					typeDeclaration.getAnnotations(), false, typeDeclaration.getName(),
					new NodeList<TypeParameter>(), new NodeList<ClassOrInterfaceType>(),
					new NodeList<ClassOrInterfaceType>(), new NodeList<ClassOrInterfaceType>(),
					new NodeList<BodyDeclaration<?>>());
			return true;
		}
		return false;
	}

	private void initializeFinalCompilationUnit() {
		// Imports start empty and the only type is the bare class declaration, so any imports or
		// members in the returned text come from the reconciliation engine.
		this.finalCompilationUnit = new CompilationUnit(alreadySavedTestFile.getPackageDeclaration().orElse(null),
				new NodeList<ImportDeclaration>(), new NodeList<TypeDeclaration<?>>(classDeclaration),
				alreadySavedTestFile.getModule().orElse(null));
	}

}
