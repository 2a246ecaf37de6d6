package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;

import com.github.javaparser.ast.expr.SimpleName;

import java.util.Map;

/**
 * Handles the obfuscation of simple names in the AST.
 * This class implements the ObfuscationHandler interface specifically for SimpleName nodes.
 * It checks if a simple name should be obfuscated and replaces it accordingly.
 */
public class SimpleNameObfuscationHandler implements ObfuscationHandler {

    private final SimpleName simpleName;

    /**
     * Constructs a new SimpleNameObfuscationHandler.
     *
     * @param simpleName The SimpleName node to be handled for obfuscation.
     */
    public SimpleNameObfuscationHandler(SimpleName simpleName) {
        this.simpleName = simpleName;
    }

    /**
     * Handles the obfuscation of the simple name.
     * If the name exists in the obfuscatedNamesMap, it replaces the original name
     * with the obfuscated name.
     *
     * @param obfuscatedNamesMap A map containing original names as keys and their obfuscated equivalents as values.
     * @param nameGenerator A NameGenerator instance (not used in this implementation but required by the interface).
     */
    @Override
    public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
        // Matches on the exact identifier. This handler only reads the map, never adds to it, so
        // declaration handlers must run first.
        if (obfuscatedNamesMap.containsKey(simpleName.getIdentifier())) {
            String obfuscatedName = obfuscatedNamesMap.get(simpleName.getIdentifier());
            simpleName.setIdentifier(obfuscatedName);
        }
    }
}
