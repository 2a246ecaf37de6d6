/*
 * Guice module that registers the two factories with untargeted bindings, so the injector builds
 * them through their own constructors.
 */
package ai.ixnevio.core.di;

import ai.ixnevio.core.generator.todocomment.TodoCommentForNotUnitTestableFactory;
import ai.ixnevio.core.llm.objectcreators.InstanceObjectCreatorFactory;

import com.google.inject.AbstractModule;

public class IxnevioBasicModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(TodoCommentForNotUnitTestableFactory.class);
        bind(InstanceObjectCreatorFactory.class);
    }
}
