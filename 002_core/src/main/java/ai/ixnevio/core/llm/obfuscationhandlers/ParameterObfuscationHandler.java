/*
 * Renames a method parameter and records the old name in the shared map, so that later uses in the
 * body can be rewritten.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;

import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.SimpleName;

import java.util.Map;

public class ParameterObfuscationHandler implements ObfuscationHandler {
	private final Parameter parameter;

	public ParameterObfuscationHandler(Parameter parameter) {
		this.parameter = parameter;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		// If a name is already mapped, for example from another method, the parameter reuses that
		// mapping.
		if(!obfuscatedNamesMap.containsKey(parameter.getName().asString())) {
			// The old name is read before setName, because after renaming it is gone from the
			// node. The map entry, for example count to v1, lets later name lookups find v1.
			SimpleName variableName = parameter.getName();
			String obfuscatedName = nameGenerator.getVariableName();
			obfuscatedNamesMap.put(variableName.asString(), obfuscatedName);
			parameter.setName(obfuscatedName);
		} else {
			parameter.setName(obfuscatedNamesMap.get(parameter.getName().asString()));
		}
	}
}
