/*
 * Lazily created singleton that maps a testing-framework label to a new execution platform
 * instance.
 */
package ai.ixnevio.test.executor.platform.factory;

import ai.ixnevio.test.executor.platform.Junit5ExecutionPlatform;
import ai.ixnevio.test.executor.platform.UnitTestExecutionPlatform;

import java.util.concurrent.atomic.AtomicReference;

public class UnitTestExecutorPlatformFactory {

    private static final AtomicReference<UnitTestExecutorPlatformFactory> INSTANCE = new AtomicReference<>();

    private UnitTestExecutorPlatformFactory() {}

    /**
     * If two threads race, compareAndSet lets only the first stored instance win. The loser
     * discards its own object and reads the winner's, so all callers get the same factory.
     */
    public static UnitTestExecutorPlatformFactory getInstance() {
        UnitTestExecutorPlatformFactory result = INSTANCE.get();
        if (result == null) {
            UnitTestExecutorPlatformFactory newInstance = new UnitTestExecutorPlatformFactory();
            if (INSTANCE.compareAndSet(null, newInstance)) {
                result = newInstance;
            } else {
                // some other thread initialized
                result = INSTANCE.get();
            }
        }
        return result;
    }

    /**
     * Any label containing "JUnit5" (case-sensitive) gets a fresh Junit5ExecutionPlatform. Every
     * other label returns null, so callers must check for it.
     */
    public UnitTestExecutionPlatform get(String testingFramework){
        if(testingFramework.contains("JUnit5")){
            return new Junit5ExecutionPlatform();
        }
        return null;
    }

}
