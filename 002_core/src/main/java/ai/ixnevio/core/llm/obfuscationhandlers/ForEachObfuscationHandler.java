/*
 * Visits the three parts of an enhanced for loop through handlers from the factory, all sharing
 * one name map and one generator.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;
import ai.ixnevio.core.llm.ObfuscationHandlerFactory;

import com.github.javaparser.ast.stmt.ForEachStmt;

import java.util.Map;

public class ForEachObfuscationHandler implements ObfuscationHandler{
	private final ForEachStmt forEachStmt;
	
	public ForEachObfuscationHandler(ForEachStmt forEachStmt) {
		this.forEachStmt = forEachStmt;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		// The loop variable goes first so that its new name is already in the map when the
		// iterable and the body refer to it.
		ObfuscationHandlerFactory.createHandler(forEachStmt.getVariable()).handle(obfuscatedNamesMap, nameGenerator);
		ObfuscationHandlerFactory.createHandler(forEachStmt.getIterable()).handle(obfuscatedNamesMap, nameGenerator);
		ObfuscationHandlerFactory.createHandler(forEachStmt.getBody()).handle(obfuscatedNamesMap, nameGenerator);
	}
}
