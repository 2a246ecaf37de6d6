/*
 * Walks a try statement in a fixed order: resources, then the try block, then each catch clause,
 * then the finally block if present. Each part goes to a handler from the factory's
 * handleExpressions, and all of them share one map and one second argument.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.stmt.TryStmt;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TryStmtObfuscationHandler implements ObfuscationHandler {

  private final TryStmt tryStmt;

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {
    // Resources are handled first, so any name they register is already in the map when the try
    // block is processed.
    tryStmt.getResources()
        .forEach(node ->
            ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
    ObfuscationHandlerFactory.handleExpressions(tryStmt.getTryBlock()).handle(obfuscationMap, obfuscator);
    tryStmt.getCatchClauses().forEach(node ->
        ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
    tryStmt.getFinallyBlock().ifPresent(node ->
        ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
  }

}
