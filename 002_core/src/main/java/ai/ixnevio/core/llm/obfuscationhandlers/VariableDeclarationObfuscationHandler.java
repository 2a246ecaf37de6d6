/*
 * Renames every variable in a local declaration such as int a = 1, b = a. Each declarator gets an
 * entry in the shared map unless its name already has one, and then its initializer is visited.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;
import ai.ixnevio.core.llm.ObfuscationHandlerFactory;

import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;

import java.util.Map;

public class VariableDeclarationObfuscationHandler implements ObfuscationHandler{
	private final VariableDeclarationExpr variableDeclaration;

	public VariableDeclarationObfuscationHandler(VariableDeclarationExpr variableDeclaration) {
		this.variableDeclaration = variableDeclaration;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		for (VariableDeclarator variable : variableDeclaration.getVariables()) {
            // Each declarator is renamed before its initializer is visited. So in int a = 1, b =
            // a, the use of a in b's initializer already finds a's entry and becomes the same new
            // name.
            if (!obfuscatedNamesMap.containsKey(variable.getName().asString())) {
                String obfuscatedName = nameGenerator.getVariableName();
                obfuscatedNamesMap.put(variable.getName().asString(), obfuscatedName);
                variable.setName(obfuscatedName);
            } else {
				// Replace the variable name with the one already obfuscated
				variable.setName(obfuscatedNamesMap.get(variable.getName().asString()));
			}
            // Recursively handle the initializer, if it exists
            variable.getInitializer().ifPresent(
                init -> ObfuscationHandlerFactory.createHandler(init).handle(obfuscatedNamesMap, nameGenerator)
            );
        }
	}
}
