/*
 * Leaves the node, the map and the generator untouched; handle returns at once.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;

import java.util.Map;

public class NoOpObfuscationHandler implements ObfuscationHandler {
	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		return;
	}
}
