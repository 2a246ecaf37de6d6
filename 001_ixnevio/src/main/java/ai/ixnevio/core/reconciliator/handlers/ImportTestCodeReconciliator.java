/*
 * Adds to the final compilation unit the imports of the already saved test file followed by those
 * of the new file, calling addImport on each in that order.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@EqualsAndHashCode
public class ImportTestCodeReconciliator implements TestCodeReconciliator {

	@Override
	public void reconcile(CompilationUnit alreadySavedTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit,
			TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {

		// An empty import list on either side adds nothing; the list is fixed before any addImport
		// call.
		List<ImportDeclaration> importDeclarations = Stream.of(alreadySavedTestFile.getImports(), newTestFile.getImports())
				.flatMap(Collection::stream)
				.toList();

		importDeclarations.forEach(finalCompilationUnit::addImport);
	}

}
