/*
 * Handles a while loop by passing its condition, then its body, to handlers from the factory's
 * handleExpressions, all using the same map.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.stmt.WhileStmt;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class WhileStmtObfuscationHandler implements ObfuscationHandler {

  private final WhileStmt whileStmt;

  @Override
  public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {
    // The map is passed on and not copied, so entries added while handling the body stay in it
    // after this call returns.
    ObfuscationHandlerFactory.handleExpressions(whileStmt.getCondition()).handle(obfuscationMap, obfuscator);
    ObfuscationHandlerFactory.handleExpressions(whileStmt.getBody()).handle(obfuscationMap, obfuscator);
  }

}
