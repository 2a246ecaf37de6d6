/*
 * Visits every statement of the block in order through the handler the factory picks for it.
 * Because the name map is shared, a mapping recorded while handling an earlier statement applies
 * to later ones.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.stmt.BlockStmt;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BlockStmtObfuscationHandler implements ObfuscationHandler {

    private final BlockStmt blockStmt;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        blockStmt.getStatements().forEach(stmt ->
            ObfuscationHandlerFactory.handleExpressions(stmt).handle(obfuscationMap, obfuscator));
    }
}
