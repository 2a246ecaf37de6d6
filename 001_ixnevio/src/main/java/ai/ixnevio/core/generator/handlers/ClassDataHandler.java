/*
 * Common base for the generation-stage handlers, with an iterator of DataHandler instances.
 */
package ai.ixnevio.core.generator.handlers;

import java.util.Iterator;

public abstract class ClassDataHandler implements DataHandler {

    protected Iterator<DataHandler> handlers;

    protected ClassDataHandler() {
    }
}
