/*
 * Keeps values in a static, process-wide four-level map keyed by class name, method signature,
 * path id and variable key. store creates missing levels on demand, lookup returns null when any
 * level or the variable is absent, and clearCache drops everything.
 */
package ai.ixnevio.core.llm;

import java.util.HashMap;
import java.util.Map;

public final class LLMResultCache {

	/**
	 * Creating main cache map for storing values: className -> methodSignature ->
	 * pathId -> UUID of value -> value itself
	 */
	private static final Map<String, Map<String, Map<String, Map<String, Object>>>> cache = new HashMap<>();

	/**
	 * methodSignature comes last among the arguments but is the second map level, so callers must
	 * not pass arguments in nesting order.
	 */
	public static void store(String className, String pathId, String variable, Object value, String methodSignature) {
		cache
		.computeIfAbsent(className, k -> new HashMap<>())
		.computeIfAbsent(methodSignature, k -> new HashMap<>())
		.computeIfAbsent(pathId, k -> new HashMap<>())
		.put(variable, value);
	}

	public static Object lookup(String className, String pathId, String variable, String methodSignature) {
		Object result = null;
		if (cache.containsKey(className) && cache.get(className).containsKey(methodSignature)
				&& cache.get(className).get(methodSignature).containsKey(pathId)) {
			result = cache.get(className).get(methodSignature).get(pathId).get(variable);
		}
		return result;
	}

	public static void clearCache() {
		cache.clear();
	}

	private LLMResultCache() {
		throw new UnsupportedOperationException(
				"This is a utility class and cannot be instantiated");
	}

}
