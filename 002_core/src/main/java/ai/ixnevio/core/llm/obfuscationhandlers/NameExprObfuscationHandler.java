/*
 * Renames a use of a name by looking it up in the shared map. Names with no entry stay unchanged,
 * and this handler never adds an entry.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;

import com.github.javaparser.ast.expr.NameExpr;

import java.util.Map;

public class NameExprObfuscationHandler implements ObfuscationHandler{

	private final NameExpr nameExpr;

	public NameExprObfuscationHandler(NameExpr nameExpr) {
		this.nameExpr = nameExpr;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
	        // This only works if the declaration was visited first and put its entry in the map.
	        if (obfuscatedNamesMap.containsKey(nameExpr.getName().asString())) {
                nameExpr.setName(obfuscatedNamesMap.get(nameExpr.getName().asString()));
            }
	}
}
