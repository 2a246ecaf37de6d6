/*
 * Renames inside a field access such as a.b by visiting only its scope a, through the handler the
 * factory picks for it. The accessed field name itself is not changed here.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;
import ai.ixnevio.core.llm.ObfuscationHandlerFactory;

import com.github.javaparser.ast.expr.FieldAccessExpr;

import java.util.Map;

public class FieldAccessObfuscationHandler implements ObfuscationHandler{
	private final FieldAccessExpr fieldAccess;
	
	public FieldAccessObfuscationHandler(FieldAccessExpr fieldAccess) {
		this.fieldAccess = fieldAccess;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		ObfuscationHandlerFactory.createHandler(fieldAccess.getScope()).handle(obfuscatedNamesMap, nameGenerator);
	}
}
