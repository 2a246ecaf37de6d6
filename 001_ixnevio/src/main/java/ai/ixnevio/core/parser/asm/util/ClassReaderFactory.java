/*
 * Loads a class file's bytes through the class loader held by ExecutionContextHolder and builds an
 * ASM ClassReader from them. By default, lookups of a missing class are retried with backoff.
 */
package ai.ixnevio.core.parser.asm.util;

import ai.ixnevio.core.context.ExecutionContextHolder;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.io.InputStream;
import java.util.function.Function;

import lombok.EqualsAndHashCode;

import org.objectweb.asm.ClassReader;

@EqualsAndHashCode
public class ClassReaderFactory {

    /**
     * Retry is on by default.
     */
    public ClassReader create(String className) {
        return create(className, true);
    }

    public ClassReader create(String className, boolean withRetry) {
        // Without retry, a missing class fails at once with IxnevioCantFindClassException.
        InputStream classInputStream = withRetry ? getClassOnClasspathWithRetry(className) : getClassOnClasspath(className);
        // try-with-resources closes the stream once ClassReader has read its bytes.
        try (InputStream stream = classInputStream) {
            return new ClassReader(stream);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Exception " + e.getMessage() + " while reading class '" + className + "' from classloader", e);
        }
    }

    /**
     * Makes up to 8 attempts, retrying only on IxnevioCantFindClassException. Waits double from
     * 100 ms: 100+200+...+6400 = 12700 ms at most. After the last attempt the exception
     * propagates.
     */
    private InputStream getClassOnClasspathWithRetry(String className) {
        int interval = 100;
        int multiplier = 2;
        int maxAttempts = 8;

        IntervalFunction backoffFunction = IntervalFunction.ofExponentialBackoff(interval, multiplier);

        RetryConfig retryConfig = RetryConfig.custom()
                .maxAttempts(maxAttempts)
                .intervalFunction(backoffFunction)
                .retryExceptions(IxnevioCantFindClassException.class)
                .failAfterMaxAttempts(true)
                .build();

        // A new Retry is built on each call, so no attempt state is shared between lookups.
        Retry retry = Retry.of("classOnClasspath", retryConfig);

        Function<String, InputStream> classOnClasspathFn = Retry.decorateFunction(retry, this::getClassOnClasspath);
        return classOnClasspathFn.apply(className);
    }

    private InputStream getClassOnClasspath(String className) {
        // "com.foo.Bar" gives "com/foo/Bar.class". Every dot becomes a slash, so a nested class
        // must be named with $.
        String resourceName = className.replace(".", "/") + ".class";

        InputStream resourceAsStream = ExecutionContextHolder.get().getClassLoader().getResourceAsStream(resourceName);
        if (resourceAsStream == null) {
            throw new IxnevioCantFindClassException(className);
        }
        return resourceAsStream;
    }
}
