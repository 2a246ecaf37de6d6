/*
 * Contract for looking up concrete classes that can stand in for a given class.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import java.util.List;

public interface ImplementationFinder {
    List<Class<?>> findConcreteImplementation(Class<?> implementationToSearch);
}
