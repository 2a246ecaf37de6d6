/*
 * Chooses a constructor or static factory method for instantiating one of several concrete
 * classes. Implementations supply the executables to inspect per class; findExecutableUtil drops
 * those that shouldSkipExecutable rejects, returns the first whose parameters are all basic types,
 * and otherwise falls back to the one with the fewest parameters. ConcreteImplementationFinder
 * also uses isFactoryMethod.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import ai.ixnevio.core.common.util.TypeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public interface ExecutableSelector<T extends Executable> {

    Pair<String, T> findExecutable(List<Class<?>> concreteImplementations);

    private static boolean isSuitableExecutableWithBasicTypes(Executable executable) {
        if (executable instanceof Constructor) {
            return allArgsAreBasicType(((Constructor<?>) executable).getParameterTypes());
        } else if (executable instanceof Method) {
            Method method = (Method) executable;
            return isFactoryMethod(method) && allArgsAreBasicType(method.getParameterTypes());
        }
        return false;
    }

    /**
     * Skipped when not public, when any exception type appears in the throws clause, when the
     * declaring class is an enum, or when it is a method that is not a factory method.
     */
    static boolean shouldSkipExecutable(Executable executable) {
        if (!Modifier.isPublic(executable.getModifiers())) {
            return true;
        }
        Class<?>[] exceptionTypes = executable.getExceptionTypes();
        if (exceptionTypes.length > 0 || executable.getDeclaringClass().isEnum()) {
            return true;
        }

        if (!(executable instanceof Constructor<?>) && !isFactoryMethod((Method) executable)) {
            return true;
        }

        return false;
    }

    private static boolean allArgsAreBasicType(Class<?>[] paramTypes) {
        for(Class<?> paramType : paramTypes) {
            if (!TypeUtil.isBasicType(paramType.getTypeName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The return type only has to be assignable from the declaring class, so on Foo a static
     * method returning Foo, a supertype of Foo, or Object qualifies.
     */
    static boolean isFactoryMethod(Method method) {
        return Modifier.isPublic(method.getModifiers()) &&
                Modifier.isStatic(method.getModifiers()) &&
                method.getReturnType().isAssignableFrom(method.getDeclaringClass());
    }

    /**
     * A surviving zero-parameter executable is always returned at once, because
     * allArgsAreBasicType gives true for an empty array.
     */
    default Pair<String, Executable> findExecutableUtil(List<Class<?>> concreteImplementations, Function<Class<?>, ? extends Executable[]> getExecutables) {
        Executable selectedExecutable = null;
        String selectedClassName = null;
        int minArgs = Integer.MAX_VALUE;

        for (Class<?> clazz : concreteImplementations) {
            for (Executable executable : getExecutables.apply(clazz)) {
                if (shouldSkipExecutable(executable)) {
                    continue;
                }

                if (isSuitableExecutableWithBasicTypes(executable)) {
                    return Pair.of(clazz.getName(), executable);
                }

                // The strict comparison keeps the first one seen on a tie; for example, with
                // non-basic types, candidates taking (Foo, Bar) and then (Baz) select the (Baz)
                // one.
                int argsCount = executable.getParameterCount();
                if (argsCount < minArgs) {
                    minArgs = argsCount;
                    selectedExecutable = executable;
                    selectedClassName = clazz.getName();
                }
            }
        }
        if (selectedExecutable != null) {
            return Pair.of(selectedClassName, selectedExecutable);
        }
        return null;
    }

}
