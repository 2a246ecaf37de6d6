/*
 * Rewrites one SimpleName's identifier in place from the shared map. It only reads the map, so a
 * name that no parameter or variable-declarator handler has registered stays unchanged.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.expr.SimpleName;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode
public class SimpleNameObfuscationHandler implements ObfuscationHandler {

  private final SimpleName simpleName;

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {
    // Lookup uses the exact identifier text, so foo and Foo are separate keys.
    if (obfuscationMap.containsKey(simpleName.getIdentifier())) {
      String obfuscatedName = obfuscationMap.get(simpleName.getIdentifier());
      simpleName.setIdentifier(obfuscatedName);
    }
  }

}
