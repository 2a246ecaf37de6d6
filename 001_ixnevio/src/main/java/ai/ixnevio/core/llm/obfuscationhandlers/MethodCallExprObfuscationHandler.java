/*
 * Renames method calls made on the current object, then descends into the call's scope and its
 * arguments. Names are looked up in the shared map that declarations also use, so a call and its
 * declaration receive the same generated name whichever one is reached first.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.SimpleName;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class MethodCallExprObfuscationHandler implements ObfuscationHandler {

    private final MethodCallExpr methodCallExpr;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        obfuscateMethodName(obfuscationMap, obfuscator);

        methodCallExpr.getScope().ifPresent(scope ->
            ObfuscationHandlerFactory.handleExpressions(scope).handle(obfuscationMap, obfuscator)
        );

        methodCallExpr.getArguments().forEach(argument ->
            ObfuscationHandlerFactory.handleExpressions(argument).handle(obfuscationMap, obfuscator)
        );
    }

    private void obfuscateMethodName(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        SimpleName name = methodCallExpr.getName();
        // Only unscoped calls such as foo() and calls on this such as this.foo() are renamed. A
        // call such as list.add(x) keeps its name, although its scope and arguments are still
        // visited.
        if (methodCallExpr.getScope().isEmpty() || methodCallExpr.getScope().map(Expression::isThisExpr).orElse(false)) {
            // An existing entry is reused; for example, if the declaration of foo was already
            // mapped, every call to foo gets that same new name.
            if (obfuscationMap.containsKey(name.getIdentifier())) {
                name.setIdentifier(obfuscationMap.get(name.getIdentifier()));
            } else {

                // This is the first time the name is seen. A fresh name is drawn and stored under
                // the original identifier before the node is changed, so later occurrences find it
                // in the map.
                String obfuscatorMethodName = obfuscator.getMethodName();
                obfuscationMap.put(name.getIdentifier(), obfuscatorMethodName);
                name.setIdentifier(obfuscatorMethodName);
            }
        }
    }
}
