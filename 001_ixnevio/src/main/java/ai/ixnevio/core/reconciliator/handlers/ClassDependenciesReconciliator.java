/*
 * Rebuilds the class's members as the old file's fields merged with the new file's fields,
 * followed by the methods the class declaration holds. A new field replaces the old field that
 * ReconciliatorUtil matches by its variables and takes that old field's position; an unmatched new
 * field goes at the end.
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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ClassDependenciesReconciliator implements TestCodeReconciliator {

	@Override
	public void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit,
			TestInputParameters currentTestInputParams, TestInputParameters savedTestInputParams) {
		var oldFields = new ArrayList<>(ReconciliatorUtil.getFields(oldTestFile));
		// Captured before setMembers, which replaces the whole member list; members that are
		// neither fields nor these methods are not in the rebuilt list.
		List<MethodDeclaration> methods = classDeclaration.getMethods();

		for(var newField: ReconciliatorUtil.getFields(newTestFile)) {
			Optional<FieldDeclaration> oldFieldWithSameVariableDeclarator = ReconciliatorUtil.getOldFieldWithSameVariables(oldFields, newField);
			if (oldFieldWithSameVariableDeclarator.isPresent()) {
					// indexOf returns the first equal entry in oldFields.
					oldFields.set(oldFields.indexOf(oldFieldWithSameVariableDeclarator.get()), newField);
			} else {
				oldFields.add(newField);
			}
		}

		var bodyDeclarations = new ArrayList<BodyDeclaration<?>>(oldFields);
		bodyDeclarations.addAll(methods);
		classDeclaration.setMembers(new NodeList<>(bodyDeclarations));

	}
}
