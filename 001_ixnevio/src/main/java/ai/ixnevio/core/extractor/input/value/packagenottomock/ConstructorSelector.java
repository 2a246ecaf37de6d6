/*
 * Singleton that picks a constructor for one of the given concrete classes by feeding each class's
 * declared constructors to ExecutableSelector.findExecutableUtil, returning the class name and
 * constructor, or null when none passes the filters.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import java.lang.reflect.Executable;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class ConstructorSelector implements ExecutableSelector<Executable> {

    private static final ConstructorSelector INSTANCE = new ConstructorSelector();
    private ConstructorSelector() {}

    public static ConstructorSelector getInstance() {
        return INSTANCE;
    }

    @Override
    public Pair<String, Executable> findExecutable(List<Class<?>> concreteImplementations) {
        return findExecutableUtil(concreteImplementations, Class::getDeclaredConstructors);
    }
}
