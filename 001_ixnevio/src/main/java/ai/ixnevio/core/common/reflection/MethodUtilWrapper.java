package ai.ixnevio.core.common.reflection;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * The reflective calls MethodInvoker makes, in one place. The method is looked up among the
 * accessible methods compatible with the given parameter types (commons-lang3 MethodUtils), so a
 * public method declared on a non-public class is reached through its public declaration.
 */
public final class MethodUtilWrapper {

    private MethodUtilWrapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Object[] args, Class<?>[] parameterTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodUtils.invokeStaticMethod(clazz, methodName, args, parameterTypes);
    }

    public static Object invokeMethod(Object obj, String methodName, Object[] args, Class<?>[] parameterTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodUtils.invokeMethod(obj, methodName, args, parameterTypes);
    }
}
