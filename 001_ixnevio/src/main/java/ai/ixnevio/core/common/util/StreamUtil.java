/*
 * Builds a stream filter that passes only the first element seen for each key the function
 * returns, recording keys in a concurrent set.
 */
package ai.ixnevio.core.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public final class StreamUtil {

	public static <T> Predicate<T> distinctBy(Function<? super T, ?> function) {
		Set<Object> set = ConcurrentHashMap.newKeySet();
		// add returns false for a key already present, which rejects later duplicates.
		return t -> set.add(function.apply(t));
	}

	private StreamUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
