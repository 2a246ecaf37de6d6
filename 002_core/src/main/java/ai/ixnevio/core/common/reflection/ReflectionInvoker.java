/*
 * Turns a list of Value descriptors into parameter Class objects and argument objects, then calls
 * a named static or instance method by reflection. invokeWithValues resolves the parameter types
 * through toParameterClasses and resolveClass and builds the arguments through toArguments,
 * convertArray and convertCollection. It then submits a MethodCallTask to a shared thread pool and
 * waits at most TIMEOUT_MILLIS; the task runs invokeReflectively, which delegates to
 * MethodInvoker. Timeouts, interruptions and reflection failures are logged, not thrown, and are
 * reported as an InvocationResult with a null value and success false. Class names are resolved
 * through the per-instance classLoader, while the executor is static and shared by every instance.
 */
package ai.ixnevio.core.common.reflection;

import ai.ixnevio.core.common.threadfactory.ReflectionThreadFactory;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodParameter;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ai.ixnevio.core.common.util.LogMessageUtil.sanitizeExceptionMessage;

public class ReflectionInvoker {
    private static final Logger logger = LoggerFactory.getLogger(ReflectionInvoker.class);
    /**
     * Each reflective call may run for 1000 ms, one second, before the caller stops waiting for
     * it.
     */
    private static final long TIMEOUT_MILLIS = 1000L;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so a method that hangs past
     * its timeout occupies its own thread rather than blocking later calls.
     */
    private static final ExecutorService executor =
            Executors.newCachedThreadPool(new ReflectionThreadFactory());
    /**
     * The ClassLoader to load the proper Class types for the reflection arguments
     */
    private final ClassLoader classLoader;

    /**
     * Constructor with the ClassLoader to load the proper Class types for the reflection arguments
     *
     * @param classLoader The ClassLoader to load the proper Class types for the reflection arguments
     */
    public ReflectionInvoker(ClassLoader classLoader) {
        // Every non-primitive name in resolveClass, toArguments and convertCollection is loaded
        // through this loader, so the target's own classes must be visible to it.
        this.classLoader = classLoader;
    }

    /**
     * The purpose is to allow a timeout on methods being called in reflection to prevent blocking.
     *
     * @param relevantOrStaticClass  The Class the method is declared within.
     * @param relevantClassInstance  The instance of the Class; only needed if method is an instance method.
     * @param methodName             The method name to be called.
     * @param relevantValues         The values to be passed as arguments to the method call.
     * @return The invocation result; unsuccessful if the call failed or timed out
     */
    public InvocationResult invokeWithValues(Class<?> relevantOrStaticClass, Object relevantClassInstance,
                                             String methodName, List<Value> relevantValues) {
        // Both arrays are built from the same list in the same order, so index i of the types and
        // index i of the arguments describe the same Value.
        Class<?>[] argumentClasses = toParameterClasses(relevantValues);
        Object[] arguments = toArguments(relevantValues);
        MethodCallTask methodCallTask = new MethodCallTask(
                relevantOrStaticClass, relevantClassInstance, methodName, argumentClasses, arguments
        );

        // Running the call on a pool thread lets this thread give up after the timeout instead of
        // blocking on a method that never returns.
        Future<InvocationResult> future = executor.submit(methodCallTask);

        try {
            // The task's own result is returned as is, so it may already be unsuccessful if
            // invokeReflectively caught a reflection failure.
            return future.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            logger.warn("Timed out while reflection invoking. Timeout is set to {} milliseconds.", TIMEOUT_MILLIS);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so code further up the stack can still see that this
            // thread was interrupted.
            Thread.currentThread().interrupt();
            logger.warn("InterruptedException occurred while invoking - invocation message {}.",
                    sanitizeExceptionMessage(ie.getMessage(), relevantOrStaticClass.getSimpleName(), methodName));
        } catch (ExecutionException e) {
            // This covers unchecked exceptions escaping the task, such as IllegalArgumentException
            // from Method.invoke when the arguments do not fit the resolved parameter types;
            // invokeReflectively already handles the checked reflection exceptions.
            logger.warn("{} occurred while invoking - invocation message {}.", e.getClass().getSimpleName(),
                    sanitizeExceptionMessage(e.getMessage(), relevantOrStaticClass.getSimpleName(), methodName));
        }
        finally {
            // Always cancel; this has no effect if the task has already completed
            future.cancel(true);
        }
        // Reached only after a timeout, an interruption or an execution failure; a normal
        // completion returns from inside the try.
        return new InvocationResult(null, false);
    }

    /**
     * A null targetObject selects a static call on relevantClass, and a null relevantClass as well
     * returns an unsuccessful result without any call. When a target is given, the method is
     * looked up on the target's runtime class.
     */
    public InvocationResult invokeReflectively(Class<?> relevantClass, Object targetObject, String methodName,
                                               Class<?>[] parameterClasses, Object[] arguments) {
        try {
            if (targetObject == null){
                if (relevantClass == null) {
                    return new InvocationResult(null, false);
                }
                return new InvocationResult(
                        MethodInvoker.invokeStatic(relevantClass, methodName, arguments, parameterClasses), true
                );
            }
            return new InvocationResult(MethodInvoker.invokeInstance(
                    targetObject, methodName, arguments, parameterClasses), true
            );
        } catch (InvocationTargetException e) {
            // The target exception is the one thrown by the invoked method itself, not by the
            // reflection machinery.
            Throwable targetException = e.getTargetException();
            // It is possible that a task (reflection invocation) is interrupted due to timeout
            if (targetException instanceof InterruptedException) {
                logger.info("Thread is interrupted.");
            }
            else {
                logger.warn("{} occurred while invoking reflection - " +
                                "invocation message ({}) - target exception ({}) - target message ({}) ",
                        e.getClass().getSimpleName(),
                        sanitizeExceptionMessage(e.getMessage(), relevantClass.getSimpleName(), methodName),
                        targetException == null ? "null" : targetException.getClass().getSimpleName(),
                        targetException == null ? "null" :
                                sanitizeExceptionMessage(targetException.getMessage(), relevantClass.getSimpleName(), methodName)
                );
            }
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // NoSuchMethodException means no accessible method matched the name and parameter
            // types, for example when resolveClass returned null for a parameter.
            logger.warn("{} occurred while invoking reflection - message {} ", e.getClass().getSimpleName(),
                    sanitizeExceptionMessage(e.getMessage(), relevantClass.getSimpleName(), methodName));
        }
        // Every caught failure falls through to this unsuccessful result with a null value.
        return new InvocationResult(null, false);
    }

    /**
     * Each Value's declared type name is resolved to a Class, so ["int", "java.lang.String[]"]
     * gives [int.class, String[].class]; a name that cannot be resolved leaves a null entry in the
     * array.
     */
    public Class<?>[] toParameterClasses(List<Value> listParameterValues) {
        return listParameterValues.isEmpty() ? new Class[] {} :
                listParameterValues.stream().map(value -> resolveClass(value.getValueType())).toArray(Class<?>[]::new);
    }

    /**
     * Same resolution as the Value overload, applied to the parameter type names recorded in
     * parser metadata, in declaration order.
     */
    public Class<?>[] toParameterClasses(ParserMethodMetadata parserMethodMetadata) {
        List<ParserMethodParameter> parserMethodParameters = parserMethodMetadata.getParameters();
        return parserMethodParameters.isEmpty() ? new Class[] {} :
                parserMethodParameters.stream()
                        .map(parserMethodParameter -> resolveClass(parserMethodParameter.getType()))
                        .toArray(Class<?>[]::new);
    }

    /**
     * This method would try to resolve the (string) class name to java Class<?>
     *
     * @param className The string class name to be resolved to java Class<?>
     * @return The resolved Class<?> or null if not found
     */
    public Class<?> resolveClass(String className) {
        // Primitive types and arrays of primitives are mapped directly because
        // ClassLoader.loadClass cannot load them by these source-style names.
        switch (className) {
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            case "boolean":
                return boolean.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "short":
                return short.class;
            case "float":
                return float.class;
            case "double":
                return double.class;

            case "byte[]":
                return byte[].class;
            case "char[]":
                return char[].class;
            case "boolean[]":
                return boolean[].class;
            case "int[]":
                return int[].class;
            case "long[]":
                return long[].class;
            case "short[]":
                return short[].class;
            case "float[]":
                return float[].class;
            case "double[]":
                return double[].class;
            default:
                try {
                    // One trailing "[]" is stripped and the component is loaded, then arrayType()
                    // gives the array class: "java.lang.String[]" loads String and returns
                    // String[].class.
                    if (className.endsWith("[]")) {
                        String componentClassName = className.substring(0, className.length() - 2);
                        return classLoader.loadClass(componentClassName).arrayType();
                    }
                    return classLoader.loadClass(className);
                } catch (ClassNotFoundException e) {
                    // A missing class is only logged, and control falls through to return null.
                    logger.warn("Could not find class {} - {}", className, e.getMessage());
                }
        }
        return null;
    }

    public Object[] toArguments(List<Value> relevantValues) {
        // An empty list returns an empty array without creating a TypeUtil.
        if (relevantValues.isEmpty()) {
            return new Object[] {};
        }
        // One TypeUtil is shared by all elements of this call and is used only for the ENUM and
        // CLASS cases.
        TypeUtil tu = new TypeUtil(classLoader);
        return relevantValues.stream()
                .map(value -> {
                    switch (value.getIxnevioType()) {
                        case ARRAY:
                            // Arrays and collections use content when it is present and otherwise
                            // fall back to the suggested content. Copying the values into a
                            // TreeMap orders the elements by ascending key, whatever order the
                            // source map iterates in.
                            return convertArray(value,
                                    new TreeMap<>(
                                            ((ArrayContent) (value.getContent() == null ? value.getSuggestedContent() :
                                                    value.getContent())).getValues()
                                    ).values());
                        case COLLECTION:
                            return convertCollection(value,
                                    ((CollectionContent) (value.getContent() == null ? value.getSuggestedContent() :
                                            value.getContent())).getValues());
                        // These kinds carry a live object that was produced earlier by reflection,
                        // so it is passed through unchanged.
                        case OBJECT:
                        case INPUT_STREAM:
                            return value.getObjectReturnedUsingReflection();
                        case OPTIONAL:
                            // Only getContent is consulted here, with no fallback to suggested
                            // content. An inner value of type NULL yields null; otherwise the
                            // inner value's content value is passed.
                            OptionalContent optionalContent = ((OptionalContent) value.getContent());
                            return optionalContent.getValue().getIxnevioType() == IxnevioType.NULL ? null :
                                    optionalContent.getValue().getContentValue();
                        case ENUM:
                            // The enum type is loaded from the declared type name and the constant
                            // is looked up by its stored name; Enum.valueOf throws
                            // IllegalArgumentException for a name with no matching constant.
                            return Enum.valueOf(tu.loadClass(value.getValueType()), (String) value.getContentValue());
                        case CLASS:
                            // The content's string form is treated as a class name and loaded, so
                            // the argument is a Class object.
                            return tu.loadClass(value.getContentValue().toString());
                        case NULL:
                            return null;
                        default:
                            // Any other kind, such as a primitive or a string, passes its raw
                            // content value.
                            return value.getContentValue();
                    }
                }).toArray();
    }

    /**
     * Builds a concretely typed array matching the declared type name, so reflection receives for
     * example a long[] rather than an Object[]. Elements may arrive as Integer for narrower or
     * wider integral types and as Integer or BigDecimal for floating types, and those are
     * converted; any other mismatched box throws ClassCastException. Example: a byte[] element
     * holding Integer 300 becomes 300 - 256 = 44 via byteValue().
     */
    private Object convertArray(Value arrayValue, Collection<Value> arrayElements) {
        switch (arrayValue.getValueType()) {
            case "byte[]":
                byte[] bytes = new byte[arrayElements.size()];
                int bIndex = 0;
                for (Value element : arrayElements) {
                    if (element.getContentValue() instanceof Integer) {
                        bytes[bIndex++] = ((Integer) element.getContentValue()).byteValue();
                    } else {
                        bytes[bIndex++] = (byte) element.getContentValue();
                    }
                }
                return bytes;
            case "int[]":
                int[] ints = new int[arrayElements.size()];
                int iIndex = 0;
                for (Value element : arrayElements) {
                    // Unlike the other primitive cases, no Integer conversion is done here because
                    // an Integer unboxes to int directly.
                    ints[iIndex++] = (int) element.getContentValue();
                }
                return ints;
            case "long[]":
                long[] longs = new long[arrayElements.size()];
                int lIndex = 0;
                for (Value element : arrayElements) {
                    if (element.getContentValue() instanceof Integer) {
                        longs[lIndex++] = ((Integer) element.getContentValue()).longValue();
                    } else {
                        longs[lIndex++] = (long) element.getContentValue();
                    }
                }
                return longs;
            case "short[]":
                short[] shorts = new short[arrayElements.size()];
                int sIndex = 0;
                for (Value element : arrayElements) {
                    if (element.getContentValue() instanceof Integer) {
                        shorts[sIndex++] = ((Integer) element.getContentValue()).shortValue();
                    } else {
                        shorts[sIndex++] = (short) element.getContentValue();
                    }
                }
                return shorts;
            case "double[]":
                double[] doubles = new double[arrayElements.size()];
                int doublesIndex = 0;
                for (Value element : arrayElements) {
                    if (element.getContentValue() instanceof Integer) {
                        doubles[doublesIndex++] = ((Integer) element.getContentValue()).doubleValue();
                    } else if (element.getContentValue() instanceof BigDecimal) {
                        doubles[doublesIndex++] = ((BigDecimal) element.getContentValue()).doubleValue();
                    } else {
                        doubles[doublesIndex++] = (double) element.getContentValue();
                    }
                }
                return doubles;
            case "float[]":
                float[] floats = new float[arrayElements.size()];
                int floatsIndex = 0;
                for (Value element : arrayElements) {
                    if (element.getContentValue() instanceof Integer) {
                        floats[floatsIndex++] = ((Integer) element.getContentValue()).floatValue();
                    } else if (element.getContentValue() instanceof BigDecimal) {
                        floats[floatsIndex++] = ((BigDecimal) element.getContentValue()).floatValue();
                    } else {
                        floats[floatsIndex++] = (float) element.getContentValue();
                    }
                }
                return floats;
            case "boolean[]":
                boolean[] booleans = new boolean[arrayElements.size()];
                int bool = 0;
                for (Value element : arrayElements) {
                    booleans[bool++] = (boolean) element.getContentValue();
                }
                return booleans;

            // The String and boxed-array cases cast each element to the box type, and null
            // elements are kept as null.
            case "java.lang.String[]":
                String[] strings = new String[arrayElements.size()];
                int sindex = 0;
                for (Value element : arrayElements) {
                    strings[sindex++] = (String) element.getContentValue();
                }
                return strings;
            case "java.lang.Integer[]":
                Integer[] Integers = new Integer[arrayElements.size()];
                int intIndex = 0;
                for (Value element : arrayElements) {
                    Integers[intIndex++] = (Integer) element.getContentValue();
                }
                return Integers;
            case "java.lang.Long[]":
                Long[] Longs = new Long[arrayElements.size()];
                int lngIndex = 0;
                for (Value element : arrayElements) {
                    Longs[lngIndex++] = (Long) element.getContentValue();
                }
                return Longs;
            case "java.lang.Short[]":
                Short[] Shorts = new Short[arrayElements.size()];
                int shortIndex = 0;
                for (Value element : arrayElements) {
                    Shorts[shortIndex++] = (Short) element.getContentValue();
                }
                return Shorts;
            case "java.lang.Byte[]":
                Byte[] Bytes = new Byte[arrayElements.size()];
                int byteIndex = 0;
                for (Value element : arrayElements) {
                    Bytes[byteIndex++] = (Byte) element.getContentValue();
                }
                return Bytes;
            case "java.lang.Double[]":
                Double[] Doubles = new Double[arrayElements.size()];
                int doubleIndex = 0;
                for (Value element : arrayElements) {
                    Doubles[doubleIndex++] = (Double) element.getContentValue();
                }
                return Doubles;
            case "java.lang.Float[]":
                Float[] Floats = new Float[arrayElements.size()];
                int floatIndex = 0;
                for (Value element : arrayElements) {
                    Floats[floatIndex++] = (Float) element.getContentValue();
                }
                return Floats;
            case "java.lang.Boolean[]":
                Boolean[] Booleans = new Boolean[arrayElements.size()];
                int boolectIndex = 0;
                for (Value element : arrayElements) {
                    Booleans[boolectIndex++] = (Boolean) element.getContentValue();
                }
                return Booleans;
        }
        // For any other type name the elements become a plain Object[] of raw content values,
        // whatever component type was declared.
        List<Object> objectList = new ArrayList<>();
        for (Value element : arrayElements) {
            objectList.add(element.getContentValue());
        }
        return objectList.toArray();
    }

    private Object convertCollection(Value collectionValue, Collection<Value> collectionElements) {
        ClassUtil cu = new ClassUtil(classLoader);
        // The checks run in the order Set, Map, Queue, then List, so a type matching several goes
        // to the first. For example, "java.util.LinkedList" also implements Queue and becomes an
        // ArrayDeque, and "java.util.TreeSet" becomes a HashSet, which does not keep sort order
        // and merges duplicates.
        if (cu.isSecondClassInheritsFromFirstOrSame("java.util.Set", collectionValue.getValueType())) {
            Set<Object> objectSet = new HashSet<>();
            for (Value element : collectionElements) {
                objectSet.add(element.getContentValue());
            }
            return objectSet;
        }

        if (cu.isSecondClassInheritsFromFirstOrSame("java.util.Map", collectionValue.getValueType())) {
            Map<Object, Object> objectMap = new HashMap<>();
            for (Value pairValue : collectionElements) {
                // Each map element must hold PairContent in its content; the key and value content
                // values are unwrapped, and a repeated key keeps the last value.
                PairContent pairContent = (PairContent) pairValue.getContent();
                objectMap.put(pairContent.getKey().getContentValue(), pairContent.getValue().getContentValue());
            }
            return objectMap;
        }

        if (cu.isSecondClassInheritsFromFirstOrSame("java.util.Queue", collectionValue.getValueType())) {
            // ArrayDeque rejects null elements, so a null content value here throws
            // NullPointerException.
            Queue<Object> objectQueue = new ArrayDeque<>();
            for (Value element : collectionElements) {
                objectQueue.add(element.getContentValue());
            }
            return objectQueue;
        }
        // Default to List if no others were satisfied
        List<Object> objectList = new ArrayList<>();
        // Only lists keep both the element order and duplicates exactly as supplied.
        for (Value element : collectionElements) {
            objectList.add(element.getContentValue());
        }
        return objectList;
    }

    /**
     * Inner, non-static class so that it can call the enclosing instance's invokeReflectively. It
     * holds references to the inputs and does not copy them.
     */
    class MethodCallTask implements Callable<InvocationResult> {
        private final Class<?> targetClass;
        private final Object target;
        private final String methodName;
        private final Class<?>[] parameterTypes;
        private final Object[] arguments;

        MethodCallTask(Class<?> targetClass, Object target, String methodName,
                       Class<?>[] parameterTypes, Object[] arguments) {
            this.targetClass = targetClass;
            this.target = target;
            this.methodName = methodName;
            this.parameterTypes = parameterTypes;
            this.arguments = arguments;
        }

        public InvocationResult execute() {
            return invokeReflectively(targetClass, target, methodName, parameterTypes, arguments);
        }

        @Override
        public InvocationResult call() throws Exception {
            return execute();
        }
    }
}
