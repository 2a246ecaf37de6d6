/*
 * Visits a classic for loop in source order: every initialization expression, the compare
 * expression if present, every update expression, then the body. Each part goes through the
 * handler the factory picks, so mappings made in the initialization are visible to the condition,
 * the updates and the body. A loop with no compare expression simply skips that step.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.stmt.ForStmt;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ForStmtObfuscationHandler implements ObfuscationHandler {

    private final ForStmt forStmt;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        forStmt.getInitialization().forEach(node -> ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
        forStmt.getCompare().ifPresent(node -> ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
        forStmt.getUpdate().forEach(node -> ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
        ObfuscationHandlerFactory.handleExpressions(forStmt.getBody()).handle(obfuscationMap, obfuscator);
    }
}
