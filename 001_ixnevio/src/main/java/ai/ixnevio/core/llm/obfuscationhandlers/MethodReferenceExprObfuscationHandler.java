/*
 * Renames the method in references of the form this::name through the shared name map, then visits
 * the reference's scope and any explicit type arguments.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.expr.MethodReferenceExpr;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MethodReferenceExprObfuscationHandler implements ObfuscationHandler {

    public final MethodReferenceExpr methodReferenceExpr;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        obfuscateMethodName(obfuscationMap, obfuscator);
        ObfuscationHandlerFactory.handleExpressions(methodReferenceExpr.getScope()).handle(obfuscationMap, obfuscator);
        methodReferenceExpr.getTypeArguments().ifPresent(types -> types.forEach(type ->
            ObfuscationHandlerFactory.handleExpressions(type).handle(obfuscationMap, obfuscator)));
    }

    private void obfuscateMethodName(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        String identifier = methodReferenceExpr.getIdentifier();
        // Only this-scoped references are renamed; String::valueOf or list::add keep their
        // identifier. If this::run is reached when run already maps to a generated name, that name
        // is reused, so the reference matches the renamed declaration and calls.
        if (methodReferenceExpr.getScope().isThisExpr()) {
            if (obfuscationMap.containsKey(identifier)) {
                methodReferenceExpr.setIdentifier(obfuscationMap.get(identifier));
            } else {
                String obfuscatedMethodName = obfuscator.getMethodName();
                obfuscationMap.put(identifier, obfuscatedMethodName);
                methodReferenceExpr.setIdentifier(obfuscatedMethodName);
            }
        }
    }
}
