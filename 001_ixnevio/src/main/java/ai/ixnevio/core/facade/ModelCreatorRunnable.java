/*
 * Wraps ClassModel creation as a Callable, so it can run on an executor while the caller keeps a
 * handle for cancellation. call runs the creator inside a ContextAwareOperation for the stored
 * context, and cancel forwards to that same creator.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.parser.ClassModelCreationStrategyType;
import ai.ixnevio.core.parser.ClassModelCreator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.ClassModel;

import java.util.List;
import java.util.concurrent.Callable;

public class ModelCreatorRunnable implements Callable<ClassModel> {

    private final ClassModelCreator creator;
    private final ContextWrapper contextWrapper;
    private final ClassModelCreationStrategyType strategyType;
    private final ClassInformation classInformation;
    private final List<String> methodSignature;

    public ModelCreatorRunnable(ContextWrapper contextWrapper,
                                ClassModelCreationStrategyType strategyType,
                                ClassInformation classInformation,
                                List<String> methodSignature) {
        this.contextWrapper = contextWrapper;
        this.strategyType = strategyType;
        this.classInformation = classInformation;
        this.methodSignature = methodSignature;
        // Each task owns its own ClassModelCreator, so cancel reaches only the creation started by
        // this instance.
        this.creator = new ClassModelCreator();
    }

    @Override
    public ClassModel call() throws Exception {
        return new ContextAwareOperation(contextWrapper).execute(() -> {
            ClassModel result;
            // With no strategy type, the two-argument create is used and methodSignature is
            // ignored.
            if (strategyType != null) {
                result = creator.create(contextWrapper, strategyType, classInformation, methodSignature);
            } else {
                result = creator.create(contextWrapper, classInformation);
            }
            return result;
        });
    }

    public void cancel() {
        creator.cancel();
    }

}
