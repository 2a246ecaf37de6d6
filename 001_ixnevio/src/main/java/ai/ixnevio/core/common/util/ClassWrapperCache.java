/*
 * Caches ClassWrapper instances by class name inside the current execution context, creating each
 * on first request and returning the stored instance afterwards.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.context.ExecutionContextHolder;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class ClassWrapperCache {
    private final Map<String, ClassWrapper> classWrappers;

    public ClassWrapperCache() {
        classWrappers = new HashMap<>();
    }

    /**
     * Each execution context supplies its own cache, so wrappers are shared only within that
     * context.
     */
    public static ClassWrapperCache getInstance() {
        return ExecutionContextHolder.get().getClassWrapperCache();
    }

    public ClassWrapper getClassWrapper(final String className) {
        if (classWrappers.containsKey(className)) {
            return classWrappers.get(className);
        }
        ClassWrapper classWrapper = new ClassWrapper(className);
        classWrappers.put(className, classWrapper);
        return classWrapper;
    }
}
