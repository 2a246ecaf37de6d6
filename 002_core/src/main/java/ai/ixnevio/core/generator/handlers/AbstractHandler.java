/*
 * Base for data handlers; keeps the class loader that subclasses use to resolve and import types.
 */
package ai.ixnevio.core.generator.handlers;

import java.util.Iterator;

public abstract class AbstractHandler implements DataHandler {

    protected Iterator<DataHandler> nextHandler;

    protected final ClassLoader classLoader;

    protected AbstractHandler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
