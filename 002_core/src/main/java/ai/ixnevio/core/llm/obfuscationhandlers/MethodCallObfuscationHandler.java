/*
 * Renames inside a method call by visiting its optional scope, then each argument in order,
 * through handlers from the factory. The called method's own name is left as written.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;
import ai.ixnevio.core.llm.ObfuscationHandlerFactory;

import com.github.javaparser.ast.expr.MethodCallExpr;

import java.util.Map;

public class MethodCallObfuscationHandler implements ObfuscationHandler {
	private final MethodCallExpr methodCall;
	public MethodCallObfuscationHandler(MethodCallExpr methodCall) {
		this.methodCall = methodCall;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		// A call with no scope, such as foo(x), skips this step.
		methodCall.getScope().ifPresent(
				scope -> ObfuscationHandlerFactory.createHandler(scope).handle(obfuscatedNamesMap, nameGenerator));
		methodCall.getArguments().forEach(
				argument -> ObfuscationHandlerFactory.createHandler(argument).handle(obfuscatedNamesMap, nameGenerator));
	}
}
