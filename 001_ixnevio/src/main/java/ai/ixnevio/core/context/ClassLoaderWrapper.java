/*
 * Wraps one class loader to load classes and resources, with safe variants that log a warning and
 * return null instead of throwing when a class is missing. The two loadWithoutInitialize methods
 * ignore the wrapped loader. They resolve through the loader of the context bound to the current
 * thread in ExecutionContextHolder, and they load without running static initializers.
 */
package ai.ixnevio.core.context;

import java.io.InputStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Getter
@EqualsAndHashCode
@Slf4j
public class ClassLoaderWrapper {

    public static final String MSG_FAIL_TO_LOAD_CLASS = "Fail to load class ";
    private final ClassLoader classLoader;

    public ClassLoaderWrapper(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    // Resolves through the class loader of the current thread's execution context.
    public Class<?> loadWithoutInitialize(String className) throws ClassNotFoundException {
        return Class.forName(
                className,
                false,
                ExecutionContextHolder.get().getClassLoader().getOriginalClassLoader());
    }

    /**
     * Returns null on a missing class, so callers must check the result.
     */
    public Class<?> safeLoadWithoutInitialize(String className) {
        try {
            return Class.forName(
                    className,
                    false,
                    ExecutionContextHolder.get().getClassLoader().getOriginalClassLoader());
        } catch (ClassNotFoundException e) {
            log.warn(MSG_FAIL_TO_LOAD_CLASS + className);
            return null;
        }
    }

    public InputStream getResourceAsStream(String resourceName) {
        return classLoader.getResourceAsStream(resourceName);
    }

    /**
     * Returns the wrapped loader itself, the same object as the Lombok getter; the
     * loadWithoutInitialize methods reach the thread's loader through this call.
     */
    public ClassLoader getOriginalClassLoader() {
        return classLoader;
    }

    public Class<?> loadClass(String className) throws ClassNotFoundException {
        return classLoader.loadClass(className);
    }

    /**
     * Like safeLoadWithoutInitialize, but it uses the wrapped loader and may initialize the class;
     * it yields null on failure.
     */
    public Class<?> safeLoadClass(String className) {
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            log.warn(MSG_FAIL_TO_LOAD_CLASS + className);
            return null;
        }
    }
}
