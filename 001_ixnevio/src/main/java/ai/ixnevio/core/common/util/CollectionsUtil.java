package ai.ixnevio.core.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Small helpers for lists and maps. The members are declared static by hand, not through Lombok,
 * so that callers may import them statically.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * A new modifiable list with the elements of every given list, in argument order. The given
     * lists are left untouched (they may be immutable).
     */
    @SafeVarargs
    public static <T> List<T> joinLists(List<? extends T>... lists) {
        List<T> result = new ArrayList<>();
        for (List<? extends T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * A new modifiable map holding the keys of both maps; where a key is in both, its list is the
     * first map's entries followed by the second's, e.g. {1=[a]} and {1=[b], 2=[c]} give
     * {1=[a, b], 2=[c]}. Neither given map nor its lists are changed.
     */
    public static <K, V> Map<K, List<V>> mergeMaps(Map<K, ? extends List<V>> first, Map<K, ? extends List<V>> second) {
        Map<K, List<V>> result = new HashMap<>();
        first.forEach((key, values) -> result.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values));
        second.forEach((key, values) -> result.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values));
        return result;
    }

    /**
     * Stateful filter that keeps an element only the first time its combination of keys appears,
     * so each stream needs a fresh one. Keys are compared with equals; a null key is allowed.
     */
    @SafeVarargs
    public static <T> Predicate<T> distinctByKeys(Function<? super T, ?>... keyExtractors) {
        Set<List<?>> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(Arrays.stream(keyExtractors).map(key -> key.apply(t)).toList());
    }
}
