/*
 * Central point for obtaining the core facades. Lombok's utility annotation makes each method
 * static. Every call builds a fresh implementation instance, so callers wanting shared state must
 * keep the returned object themselves.
 */
package ai.ixnevio.core;

import ai.ixnevio.core.facade.CoreCommonFacade;
import ai.ixnevio.core.facade.CoreCommonFacadeImpl;
import ai.ixnevio.core.facade.SourceCodeParserFacade;
import ai.ixnevio.core.facade.SourceCodeParserFacadeImpl;
import ai.ixnevio.core.facade.TestGenerationFacade;
import ai.ixnevio.core.facade.TestGenerationFacadeImpl;
import ai.ixnevio.core.facade.Z3ContextManagerFacade;
import ai.ixnevio.core.facade.Z3ContextManagerFacadeImpl;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CoreFacadeFactory {

    public CoreCommonFacade getCoreCommonFacade() {
        return new CoreCommonFacadeImpl();
    }

    public TestGenerationFacade getTestGenerationFacade() {
        return new TestGenerationFacadeImpl();
    }

    public Z3ContextManagerFacade getZ3ContextManagerFacade() {
        return new Z3ContextManagerFacadeImpl();
    }

    public SourceCodeParserFacade getSourceCodeParserFacade() {
        return new SourceCodeParserFacadeImpl();
    }
}
