/*
 * Singleton finder used for classes that are neither abstract nor interfaces; it always returns an
 * empty list, so both selectors return null and no replacement type is chosen.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import java.util.List;

public class NonConcreteImplementationFinder implements ImplementationFinder {
    private static final NonConcreteImplementationFinder INSTANCE = new NonConcreteImplementationFinder();

    private NonConcreteImplementationFinder() {}

    public static NonConcreteImplementationFinder getInstance() {
        return INSTANCE;
    }

    @Override
    public List<Class<?>> findConcreteImplementation(Class<?> referenceClass) {
        return List.of();
    }
}
