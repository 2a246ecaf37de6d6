/*
 * Finds instantiable subtypes of a class by scanning every class visible to the execution
 * context's class loader whose name starts with that class's package name, so subpackages are
 * scanned too. Each candidate is loaded through TypeUtil and kept only if it is assignable to the
 * reference class, is neither an interface nor abstract, and declares a public constructor or a
 * factory method as ExecutableSelector defines one. A classpath read failure yields an empty list,
 * and a class that fails to load is dropped rather than stopping the scan.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConcreteImplementationFinder implements ImplementationFinder{
    private static final ConcreteImplementationFinder INSTANCE = new ConcreteImplementationFinder();
    private ConcreteImplementationFinder() {};

    public static ConcreteImplementationFinder getInstance() {
        return INSTANCE;
    }
    @Override
    public List<Class<?>> findConcreteImplementation(Class<?> referenceClass) {
        String packageName = referenceClass.getPackageName();
        // The class loader comes from the current execution context, which must already be set up
        // when this runs.
        ClassLoader classLoader = ExecutionContextHolder.get().getClassLoader().getClassLoader();

        ImmutableSet<ClassPath.ClassInfo> allClasses;
        try {
            allClasses = ClassPath.from(classLoader).getAllClasses();
        } catch (IOException e) {
            // Callers cannot tell this empty result apart from finding no implementation.
            log.info("Failed to load all classes due to IO exception: {}", e.getMessage());
            return List.of();
        }

        // The result is a mutable ArrayList, and a concrete reference class that qualifies appears
        // in it too, since a class is assignable to itself.
        return allClasses.stream()
                .filter(classInfo -> classInfo.getName().startsWith(packageName))
                .map(classInfo -> loadConcreteImplementation(classInfo.getName(), referenceClass))
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns null for a class that fails to load or does not qualify; the stream filters these
     * nulls out.
     */
    private Class<?> loadConcreteImplementation(String className, Class<?> referenceClass) {
        try {
            Class<?> foundClass = TypeUtil.loadClass(className);
            if (!isConcreteImplementation(foundClass, referenceClass)) {
                return null;
            }
            return foundClass;
        } catch (IllegalStateException e) {
            log.info("IllegalStateException: " + className);
            return null;
        } catch (NoClassDefFoundError e) {
            log.info("NoClassDefFoundError: " + e.getMessage() + " for class: " + className);
            return null;
        }
    }

    private boolean isConcreteImplementation(Class<?> foundClass, Class<?> referenceClass) {
        if (!referenceClass.isAssignableFrom(foundClass) || foundClass.isInterface() || Modifier.isAbstract(foundClass.getModifiers())) {
            return false;
        }

        // One public constructor is enough; factory methods are examined only when none is
        // declared.
        Constructor<?>[] constructors = foundClass.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            if (Modifier.isPublic(constructor.getModifiers())) {
                return true;
            }
        }

        Method[] methods = foundClass.getDeclaredMethods();
        for (Method method : methods) {
            if (ExecutableSelector.isFactoryMethod(method)) {
                return true;
            }
        }

        return false;
    }
}
