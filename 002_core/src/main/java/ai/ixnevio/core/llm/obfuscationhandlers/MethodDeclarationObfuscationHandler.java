/*
 * Gives a method declaration a fresh name from the generator, then visits its parameters and, if
 * there is one, its body, all with the shared map.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;
import ai.ixnevio.core.llm.ObfuscationHandlerFactory;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Map;

public class MethodDeclarationObfuscationHandler implements ObfuscationHandler {
	private final MethodDeclaration methodDeclaration;
	public MethodDeclarationObfuscationHandler(MethodDeclaration methodDeclaration) {
		this.methodDeclaration = methodDeclaration;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		methodDeclaration.setName(nameGenerator.getMethodName());
		// Parameters come before the body so that their mappings exist when names in the body are
		// looked up. A method with no body stops after its parameters.
		methodDeclaration.getParameters().forEach(
				parameter -> ObfuscationHandlerFactory.createHandler(parameter).handle(obfuscatedNamesMap, nameGenerator));
		methodDeclaration.getBody()
		.ifPresent(exp ->  ObfuscationHandlerFactory.createHandler(exp).handle(obfuscatedNamesMap, nameGenerator));
	}
}
