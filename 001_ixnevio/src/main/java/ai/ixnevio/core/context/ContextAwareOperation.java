/*
 * Runs a callable with a given context bound to the current thread and unbinds it afterwards,
 * whether the call returns or throws.
 */
package ai.ixnevio.core.context;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.parser.asm.util.IxnevioCantFindClassException;

import java.util.concurrent.Callable;

public class ContextAwareOperation {

    private final ContextWrapper contextWrapper;

    public ContextAwareOperation(String projectId, ClassLoader classLoader) {
        contextWrapper = new ContextWrapper(projectId, classLoader);
    }

    public ContextAwareOperation(ContextWrapper contextWrapper) {
        this.contextWrapper = contextWrapper;
    }

    public <T> T execute(Callable<T> callable) {
        ExecutionContextHolder.set(contextWrapper);
        try {
            return callable.call();
        } catch (IxnevioCantFindClassException | IxnevioException e) {
            throw e;
        } catch (Exception e) {
            throw new IxnevioException(e.getMessage(), e);
        } finally {
            // This removes rather than restores, so a nested execute on the same thread also
            // clears the outer context.
            ExecutionContextHolder.remove();
        }
    }
}
