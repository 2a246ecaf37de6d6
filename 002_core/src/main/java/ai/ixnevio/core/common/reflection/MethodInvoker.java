package ai.ixnevio.core.common.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * This is a utility class that provides a method to invoke a method on a static class or
 * an instance of a class, given the method name, arguments and parameter types.
 */
public final class MethodInvoker {

    /**
     * Throwing here also stops creation through reflection.
     */
    private MethodInvoker() {
        final String errText = "This is a utility class and cannot be instantiated";
        throw new UnsupportedOperationException(errText);
    }

    /**
     * Invokes a method on a static class, given the method name, arguments and parameter types.
     *
     * @param targetClass   The Class to be introspected for the method.
     * @param methodName    The method name to be called.
     * @param arguments     The arguments to be passed to the called method.
     * @param parameterType The parameter types of the called method.
     * @return The returned result (can be null)
     * @throws NoSuchMethodException     This exception is thrown if no such method can be found.
     * @throws IllegalAccessException    This exception is thrown if we cannot get access to the method.
     * @throws InvocationTargetException This exception is thrown if the called method encountered any exceptions during invocation.
     */
    static Object invokeStatic(Class<?> targetClass, String methodName, Object[] arguments,
                               Class<?>[] parameterType) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Null arrays are treated as empty, which matches a no-argument method.
        Object[] args = ArrayUtils.nullToEmpty(arguments);
        Class<?>[] parameterTypes = ArrayUtils.nullToEmpty(parameterType);

        // Commons Lang matches by assignability, allowing boxing and widening, and only returns
        // public methods reachable through public types. Null means there was no candidate.
        Method method = MethodUtils.getMatchingAccessibleMethod(targetClass, methodName, parameterTypes);
        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " + methodName + "() on class: " + targetClass.getName());
        }
        // If the matched method is an instance method, Method.invoke throws NullPointerException
        // for the null receiver.
        return method.invoke(null, args);
    }

    /**
     * Invokes a method on an instance, given the method name, arguments and parameter types.
     *
     * @param target        The Object whose class is to be introspected for the method. Cannot be null.
     * @param methodName    The method name to be called.
     * @param arguments     The arguments to be passed to the called method.
     * @param parameterType The parameter types of the called method.
     * @return The returned result (can be null)
     * @throws NullPointerException      This exception is thrown if the target input is null.
     * @throws NoSuchMethodException     This exception is thrown if no such method can be found.
     * @throws IllegalAccessException    This exception is thrown if we cannot get access to the method.
     * @throws InvocationTargetException This exception is thrown if the called method encountered any exceptions during invocation.
     */
    public static Object invokeInstance(Object target, String methodName, Object[] arguments,
                                        Class<?>[] parameterType) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Fails fast with the message "object" before any lookup.
        Objects.requireNonNull(target, "object");
        Class<?>[] parameterTypes = ArrayUtils.nullToEmpty(parameterType);
        Object[] args = ArrayUtils.nullToEmpty(arguments);
        Class<?> cls = target.getClass();
        String errText = "No such accessible method: ";
        // Lookup uses the runtime class, so a subclass's public override is found.
        Method method = MethodUtils.getMatchingAccessibleMethod(cls, methodName, parameterTypes);
        if (method == null) {
            throw new NoSuchMethodException(errText + methodName + "() on object: " + cls.getName());
        }
        // Argument values that do not fit the matched parameters make Method.invoke throw
        // IllegalArgumentException, which is unchecked and not listed in the throws clause.
        return method.invoke(target, args);
    }
}
