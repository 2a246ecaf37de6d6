/*
 * Singleton that picks a public static factory method among the given concrete classes by passing
 * each class's declared methods to ExecutableSelector.findExecutableUtil, returning the class name
 * and method, or null.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import java.lang.reflect.Executable;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class FactoryMethodSelector implements ExecutableSelector<Executable> {
    private static final FactoryMethodSelector INSTANCE = new FactoryMethodSelector();
    private FactoryMethodSelector() {}

    public static FactoryMethodSelector getInstance() {
        return INSTANCE;
    }

    @Override
    public Pair<String, Executable> findExecutable(List<Class<?>> concreteImplementations) {
        // Declared methods exclude inherited ones, so a factory defined only in a superclass is
        // not considered.
        return findExecutableUtil(concreteImplementations, Class::getDeclaredMethods);
    }
}
