/*
 * Contract for one renaming step on a node, sharing one name map and one generator.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;

import java.util.Map;

public interface ObfuscationHandler {
	void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator);
}
