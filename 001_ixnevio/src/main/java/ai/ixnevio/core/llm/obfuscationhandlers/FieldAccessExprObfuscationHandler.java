/*
 * Handles a field access by descending only into its scope. The field name is neither changed nor
 * added to the map, so in a.b only a can be renamed.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.expr.FieldAccessExpr;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class FieldAccessExprObfuscationHandler implements ObfuscationHandler {

    private final FieldAccessExpr fieldAccessExpr;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        ObfuscationHandlerFactory.handleExpressions(fieldAccessExpr.getScope()).handle(obfuscationMap, obfuscator);
    }
}
