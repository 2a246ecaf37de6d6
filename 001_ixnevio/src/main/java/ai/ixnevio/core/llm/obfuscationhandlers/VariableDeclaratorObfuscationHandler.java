/*
 * Renames a variable declarator and then processes its initializer. The first time a name is seen,
 * a new map entry is added, so later references resolve to the same new name.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.body.VariableDeclarator;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VariableDeclaratorObfuscationHandler implements ObfuscationHandler {

  private final VariableDeclarator variableDeclarator;

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {
    // Reusing an existing entry means two declarations with the same name, such as int i in two
    // separate loops, both end up with one new name.
    if (!obfuscationMap.containsKey(variableDeclarator.getName().asString())) {
      String name = obfuscator.getVariableName();
      obfuscationMap.put(variableDeclarator.getName().asString(), name);
      variableDeclarator.setName(name);
    } else {
      variableDeclarator.setName(obfuscationMap.get(variableDeclarator.getName().asString()));
    }

    // This runs after the entry exists, so any lookup of this same name made while handling the
    // initializer already finds the new name.
    variableDeclarator.getInitializer().ifPresent(initializer -> {
      ObfuscationHandlerFactory.handleExpressions(initializer).handle(obfuscationMap, obfuscator);
    });
  }

}
