/*
 * Renames a method declaration through the shared name map, then visits its parameters and, if the
 * method has one, its body. Because the map is shared with call and reference handling, the
 * declaration and its matching calls end up with the same generated name.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class MethodDeclarationObfuscationHandler implements ObfuscationHandler {

    private final MethodDeclaration methodDeclaration;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        obfuscatedMethodName(obfuscationMap, obfuscator);

        methodDeclaration.getParameters().forEach(param ->
            ObfuscationHandlerFactory.handleExpressions(param).handle(obfuscationMap,obfuscator));

        methodDeclaration.getBody().ifPresent(body ->
            ObfuscationHandlerFactory.handleExpressions(body).handle(obfuscationMap, obfuscator));
    }

    /**
     * The current name is looked up first, and only an unseen name draws a new one from
     * getMethodName and records it. As a result, overloads that share a name all map to one new
     * name.
     */
    private void obfuscatedMethodName(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        if (obfuscationMap.containsKey(methodDeclaration.getNameAsString())) {
            methodDeclaration.setName(obfuscationMap.get(methodDeclaration.getNameAsString()));
        } else {
            String obfuscatedMethodName = obfuscator.getMethodName();
            obfuscationMap.put(methodDeclaration.getNameAsString(), obfuscatedMethodName);
            methodDeclaration.setName(obfuscatedMethodName);
        }
    }
}
