/*
 * Handler whose handle method does nothing, so neither the map nor the second argument is read or
 * changed.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.Obfuscator;

import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class NoObfuscationHandler implements ObfuscationHandler {

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {}

}
