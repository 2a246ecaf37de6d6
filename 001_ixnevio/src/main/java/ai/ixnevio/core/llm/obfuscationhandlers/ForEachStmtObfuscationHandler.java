/*
 * Visits a for-each loop's variable, then its iterable, then its body, each through the handler
 * the factory picks. Because the variable is visited first, any mapping it records in the shared
 * map is already present when the iterable and body are handled.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.stmt.ForEachStmt;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class ForEachStmtObfuscationHandler implements ObfuscationHandler {

    private final ForEachStmt forEachStmt;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        ObfuscationHandlerFactory.handleExpressions(forEachStmt.getVariable()).handle(obfuscationMap, obfuscator);
        ObfuscationHandlerFactory.handleExpressions(forEachStmt.getIterable()).handle(obfuscationMap, obfuscator);
        ObfuscationHandlerFactory.handleExpressions(forEachStmt.getBody()).handle(obfuscationMap, obfuscator);
    }
}
