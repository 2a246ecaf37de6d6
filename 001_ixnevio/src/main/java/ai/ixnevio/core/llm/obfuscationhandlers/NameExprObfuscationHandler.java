/*
 * Renames one NameExpr in place when its identifier already has an entry in the shared name map.
 * Names not in the map stay as written, and no entry is ever added here.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.expr.NameExpr;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode
public class NameExprObfuscationHandler implements ObfuscationHandler {

  private final NameExpr nameExpr;

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {
    if (obfuscationMap.containsKey(nameExpr.getName().asString())) {
      nameExpr.setName(obfuscationMap.get(nameExpr.getName().asString()));
    }
  }

}
