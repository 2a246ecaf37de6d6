/*
 * One renaming step over a node, sharing an old-to-new name map.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.Obfuscator;

import java.util.Map;

public interface ObfuscationHandler {

  void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator);

}
