/*
 * Records, in the test input parameters, the current names of generated test methods found in a
 * compilation unit. reconcileYaml maps generated methods by path identifier, lets
 * ReconciliatorUtil reconcile path identifiers between the new and saved parameters, and then
 * updates the saved and the new parameters in turn.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@EqualsAndHashCode
public class RetainTestNameChangeReconciliator implements TestCodeReconciliator {

	@Override
	public void reconcileYaml(CompilationUnit compilationUnit, TestInputParameters savedTestInputParameters, TestInputParameters newTestInputParameters) {
		Map<String, MethodDeclaration> methodsWithPathIdentifierMap = ReconciliatorUtil.getGeneratedTestMethodsMapBasedOnPathIdentifier(
				ReconciliatorUtil.getMethods(compilationUnit));
		ReconciliatorUtil.reconcilePathIdentifier(newTestInputParameters, savedTestInputParameters);
		reconcileName(savedTestInputParameters, methodsWithPathIdentifierMap);
		reconcileName(newTestInputParameters, methodsWithPathIdentifierMap);
	}

	private static void reconcileName(TestInputParameters testInputParameters, Map<String, MethodDeclaration> methodsWithPathIdentifierMap) {
		testInputParameters.getMethods()
				.forEach(methodInputParameters -> methodInputParameters.getPaths()
					.forEach(pathInputParameters -> {
						// The test path name is the key when the map holds it, otherwise
						// createUuid of it. Example: if the key for path t1 maps to a method now
						// named shouldReturnZero, its userGeneratedTestPathName becomes
						// shouldReturnZero; a method whose name starts with copyOf is not
						// recorded.
						String testIdentifier = methodsWithPathIdentifierMap.containsKey(pathInputParameters.getTestPathName()) ?
								pathInputParameters.getTestPathName() : TestInputsExtractorUtil.createUuid(pathInputParameters.getTestPathName());
						if(pathInputParameters.getTestPathName() != null && methodsWithPathIdentifierMap.containsKey(testIdentifier) &&
								!methodsWithPathIdentifierMap.get(testIdentifier).getNameAsString().startsWith("copyOf")) {
							pathInputParameters.setUserGeneratedTestPathName(methodsWithPathIdentifierMap.get(testIdentifier).getNameAsString());
						}
					}));
	}

}
