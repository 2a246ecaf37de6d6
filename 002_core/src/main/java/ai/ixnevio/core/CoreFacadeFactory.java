/*
 * Hands out fresh instances of the three core facade implementations through static getters.
 * Nothing is cached, so each call returns a separate object, and callers that need shared state
 * must keep one reference themselves.
 */
package ai.ixnevio.core;

import ai.ixnevio.core.facade.CoreCommonFacade;
import ai.ixnevio.core.facade.CoreCommonFacadeImpl;
import ai.ixnevio.core.facade.TestGenerationFacade;
import ai.ixnevio.core.facade.TestGenerationFacadeImpl;
import ai.ixnevio.core.facade.Z3ContextManagerFacade;
import ai.ixnevio.core.facade.Z3ContextManagerFacadeImpl;

public final class CoreFacadeFactory {
    public static CoreCommonFacade getCoreCommonFacade() {
        return new CoreCommonFacadeImpl();
    }

    public static TestGenerationFacade getTestGenerationFacade() {
        return new TestGenerationFacadeImpl();
    }

    public static Z3ContextManagerFacade getZ3ContextManagerFacade() {
        return new Z3ContextManagerFacadeImpl();
    }

    private CoreFacadeFactory() {
        // Throwing here also blocks construction through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
