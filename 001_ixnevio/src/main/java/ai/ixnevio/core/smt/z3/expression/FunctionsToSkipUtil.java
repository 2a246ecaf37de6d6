package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import static java.util.Map.entry;

/**
 * Utility class for handling method skipping, mocking, and unsolvable functions
 * during symbolic execution.
 * <p>
 * This class manages three type of methods:
 * <ul>
 *   <li><b>Functions to skip</b> - Methods/classes that should be ignored or replaced</li>
 *   <li><b>Functions unsolvable</b> - Methods that cannot be symbolically executed</li>
 *   <li><b>Functions to mock</b> - Methods that require mocking</li>
 * </ul>
 */
@Slf4j
public final class FunctionsToSkipUtil {

    public static final String SLF4J_LOGGER_CLASS = "org.slf4j.Logger";

    public static final String LOG4J_LOGGER_CLASS = "org.apache.log4j.Logger";

    public static final String LOG4J2_LOGGER_CLASS = "org.apache.logging.log4j.Logger";

    public static final String JUL_LOGGER_CLASS = "java.util.logging.Logger";

    private FunctionsToSkipUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Enum representing the result of a method check. Only MATCHED_HARMFUL signals danger;
     * unsolvable and mock checks never return it.
     */
    public enum SpecialCheckReturnType {
        /** Method does not match any special handling criteria */
        NOT_MATCHED,
        /** Method matched a category that isn't harmful to skip (e.g., it's harmless to skip) */
        MATCHED_NOT_HARMFUL,
        /** Method matched a call that must never run while analysing (exit, thread control, ...) */
        MATCHED_HARMFUL
    }

    private enum FunctionType {
        FUNCTIONS_TO_SKIP, FUNCTIONS_UNSOLVABLE
    }

    // ========== Access and class rules ==========

    /**
     * Hidden means synthetic and not public, or private and static: such methods cannot be
     * called or mocked from a test.
     */
    public static boolean isAccessToIgnoreCreationOfDependencyCall(int access) {
        return MethodUtil.isSyntheticAccess(access) && !MethodUtil.isPublicAccess(access)
                || MethodUtil.isPrivateAccess(access) && MethodUtil.isStaticAccess(access);
    }

    /**
     * Classes whose calls get no dependency: classes that are never mocked (java., javax. and the
     * packages not to mock), arrays, enums and private inner classes. Null gives false.
     */
    public static boolean isClassToIgnoreCreationOfDependencyCall(String className) {
        if (className == null) {
            return false;
        }
        return PackagesToNotMock.isClassTypeToNotMock(className)
                || TypeUtil.isArray(className)
                || TypeUtil.isEnum(className)
                || ClassUtil.isPrivateInnerClass(className);
    }

    /**
     * The methods every object inherits from java.lang.Object. Matches on name and argument count
     * only, not on the owner: equals with two arguments is not matched, while wait with 0, 1 or 2
     * arguments is.
     */
    public static boolean isMethodToIgnoreCreationOfDependencyCall(String methodName, int argsCount, String className) {
        return "toString".equals(methodName) && argsCount == 0
                || "hashCode".equals(methodName) && argsCount == 0
                || "clone".equals(methodName) && argsCount == 0
                || "equals".equals(methodName) && argsCount == 1
                || "finalize".equals(methodName) && argsCount == 0
                || "getClass".equals(methodName) && argsCount == 0
                || "notify".equals(methodName) && argsCount == 0
                || "notifyAll".equals(methodName) && argsCount == 0
                || "wait".equals(methodName) && (argsCount == 0 || argsCount == 1 || argsCount == 2);
    }

    /**
     * A call on an object needs no dependency when any one condition holds: hidden access, an
     * owner class to ignore, a receiver that is an array, or a java.lang.Object method. owner must
     * be non-null.
     */
    public static boolean isMethodToIgnoreCreationOfDependencyCall(StackValue owner, Value ownerValue, String methodName,
                                                                   int access, int argsCount, String classBeingAnalysed) {
        return isAccessToIgnoreCreationOfDependencyCall(access)
                || isClassToIgnoreCreationOfDependencyCall(owner.getClassType())
                || ownerValue != null && ownerValue.getIxnevioType() == IxnevioType.ARRAY
                || isMethodToIgnoreCreationOfDependencyCall(methodName, argsCount, owner.getClassType());
    }

    /**
     * The receiver must be mocked (its value is a MOCK, or its class is in a package the user wants
     * mocked) and Mockito can stub the call: an instance method that is neither private nor hidden,
     * not a java.lang.Object method, on a class a test can name.
     */
    public static boolean isCaseThatNeedsMockAndItIsPossible(StackValue owner, Value ownerValue, String methodName,
                                                             int access, int argsCount) {
        if (owner == null || owner.getClassType() == null) {
            return false;
        }
        String className = owner.getClassType();
        boolean needsMock = ownerValue != null && ownerValue.getIxnevioType() == IxnevioType.MOCK
                || PackagesToNotMock.isPackageToMock(className);
        boolean possible = !MethodUtil.isStaticAccess(access)
                && !MethodUtil.isPrivateAccess(access)
                && !isAccessToIgnoreCreationOfDependencyCall(access)
                && !isMethodToIgnoreCreationOfDependencyCall(methodName, argsCount, className)
                && !TypeUtil.isArray(className)
                && !ClassUtil.isPrivateInnerClass(className);
        return needsMock && possible;
    }

    /**
     * Same rule as for calls on objects: hidden access or a class to ignore.
     */
    public static boolean isStaticMethodToIgnoreCreationOfDependencyCall(String className, int access) {
        return isAccessToIgnoreCreationOfDependencyCall(access) || isClassToIgnoreCreationOfDependencyCall(className);
    }

    /**
     * A static method cannot be mocked when it is private or hidden, when it belongs to
     * java.lang.System, or when a test cannot name its class (private inner class).
     */
    public static boolean isStaticMethodImpossibleToMock(String className, int access) {
        return MethodUtil.isPrivateAccess(access)
                || isAccessToIgnoreCreationOfDependencyCall(access)
                || TypeUtil.isSystemClass(className)
                || ClassUtil.isPrivateInnerClass(className);
    }

    /**
     * java.lang.Object itself has nothing to build, and a Date whose value is to be mocked keeps
     * its mock; both are left without a default suggestion.
     */
    public static boolean isObjectClassOrDateThatNeedsMock(Value value) {
        String valueType = value.getValueType();
        if (TypeUtil.isObjectClass(valueType)) {
            return true;
        }
        Class<?> clazz = loadClassQuietly(valueType);
        return value.getIxnevioType() == IxnevioType.MOCK && clazz != null && Date.class.isAssignableFrom(clazz);
    }

    // ========== Rule tables: skip, unsolvable and mock ==========

    public static SpecialCheckReturnType functionToSkip(StackValue stackValue, String methodName) {
        return checkValueFunction(stackValue, methodName, FunctionType.FUNCTIONS_TO_SKIP);
    }

    public static SpecialCheckReturnType functionUnsolvable(StackValue stackValue, String methodName) {
        return checkValueFunction(stackValue, methodName, FunctionType.FUNCTIONS_UNSOLVABLE);
    }

    public static SpecialCheckReturnType functionStaticToSkip(String className, String methodName) {
        return checkFunctionByClassName(className, methodName, FunctionType.FUNCTIONS_TO_SKIP);
    }

    public static SpecialCheckReturnType functionStaticUnsolvable(String className, String methodName) {
        return checkFunctionByClassName(className, methodName, FunctionType.FUNCTIONS_UNSOLVABLE);
    }

    /**
     * Calls on a receiver whose class is in a package the user asked to mock are left to the
     * mock instead of being modelled.
     */
    public static SpecialCheckReturnType functionToMock(StackValue stackValue, String methodName) {
        if (stackValue == null) {
            return SpecialCheckReturnType.NOT_MATCHED;
        }
        return toSpecialCheckResult(PackagesToNotMock.isPackageToMock(stackValue.getClassType()));
    }

    /**
     * Static counterpart of functionToMock.
     */
    public static SpecialCheckReturnType functionStaticToMock(String className, String methodName) {
        return toSpecialCheckResult(PackagesToNotMock.isPackageToMock(className));
    }

    /**
     * A null receiver, or a receiver class that cannot be loaded, yields NOT_MATCHED. Otherwise the
     * instance rule tables are used.
     */
    private static SpecialCheckReturnType checkValueFunction(StackValue stackValue, String methodName, FunctionType functionType) {
        if (stackValue == null) {
            return SpecialCheckReturnType.NOT_MATCHED;
        }
        Class<?> clazz = loadClassQuietly(stackValue.getClassType());
        if (clazz == null) {
            return SpecialCheckReturnType.NOT_MATCHED;
        }
        return checkFunction(clazz, methodName, true, functionType);
    }

    /**
     * A class that cannot be loaded yields NOT_MATCHED. Otherwise the static rule tables are used.
     */
    private static SpecialCheckReturnType checkFunctionByClassName(String className, String methodName, FunctionType functionType) {
        Class<?> clazz = loadClassQuietly(className);
        if (clazz == null) {
            return SpecialCheckReturnType.NOT_MATCHED;
        }
        return checkFunction(clazz, methodName, false, functionType);
    }

    private static SpecialCheckReturnType checkFunction(Class<?> clazz, String name, boolean isInstance, FunctionType functionType) {
        if (functionType == FunctionType.FUNCTIONS_UNSOLVABLE) {
            return toSpecialCheckResult(isInstance
                    ? isListedInRules(clazz, name, UNSOLVABLE_INSTANCE_METHODS)
                    : isListedInRules(clazz, name, UNSOLVABLE_STATIC_METHODS));
        }
        // Harmful rules are checked before skippable ones, so a method listed in both reports
        // MATCHED_HARMFUL.
        if (isListedInRules(clazz, name, isInstance ? HARMFUL_FUNCTIONS : HARMFUL_STATIC_METHODS)) {
            return SpecialCheckReturnType.MATCHED_HARMFUL;
        }
        return toSpecialCheckResult(isListedInRules(clazz, name, isInstance ? SKIPPABLE_FUNCTIONS : SKIPPABLE_STATIC_METHODS));
    }

    private static SpecialCheckReturnType toSpecialCheckResult(boolean matched) {
        return matched ? SpecialCheckReturnType.MATCHED_NOT_HARMFUL : SpecialCheckReturnType.NOT_MATCHED;
    }

    /**
     * A rule matches the checked class and its subclasses. Rules whose class cannot be loaded are
     * ignored, so library entries such as the loggers may sit here without being on the classpath.
     */
    private static boolean isListedInRules(Class<?> clazz, String name, Map<String, List<String>> rules) {
        for (Map.Entry<String, List<String>> rule : rules.entrySet()) {
            Class<?> ruleClass = loadClassQuietly(rule.getKey());
            if (ruleClass != null && ruleClass.isAssignableFrom(clazz)) {
                for (String ruleName : rule.getValue()) {
                    // "*" matches every method name of that rule class.
                    if (ruleName.equals(name) || ruleName.equals("*")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads without initialising through the project's class loader of the current execution
     * context; a blank or missing name gives null without logging.
     */
    private static Class<?> loadClassQuietly(String className) {
        if (className == null || className.isBlank() || TypeUtil.isArray(className)) {
            return null;
        }
        try {
            return Class.forName(className, false,
                    ExecutionContextHolder.get().getClassLoader().getOriginalClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * Map.ofEntries rejects duplicate keys when the class initialises. Each class may appear only
     * once per table, so add names to its existing list.
     */
    private static final Map<String, List<String>> HARMFUL_FUNCTIONS = Map.ofEntries(
            entry("java.lang.Runtime", List.of("exec", "exit", "halt", "wait")),
            entry("java.lang.Thread", List.of("destroy", "interrupt", "join", "run", "start", "stop", "suspend", "wait")),
            entry("java.net.ServerSocket", List.of("accept", "bind")),
            entry("java.nio.channels.Selector", List.of("*")),
            entry("java.util.concurrent.CompletableFuture", List.of("complete", "completeAsync")),
            entry("java.util.concurrent.CountDownLatch", List.of("await", "countDown")),
            entry("java.util.concurrent.CyclicBarrier", List.of("await")),
            entry("java.util.concurrent.ExecutorService",
                    List.of("awaitTermination", "invokeAll", "invokeAny", "shutdown", "shutdownNow", "submit")),
            entry("java.util.concurrent.Future", List.of("get")));

    /**
     * Logger entries use "*" so that every logging call is skipped, whatever its level or overload.
     */
    private static final Map<String, List<String>> SKIPPABLE_FUNCTIONS = Map.ofEntries(
            entry("java.lang.Runtime", List.of("gc", "notify", "notifyAll", "runFinalization", "runFinalizersOnExit",
                    "traceInstructions", "traceMethodCalls")),
            entry("java.lang.Thread", List.of("notify", "notifyAll", "resume")),
            entry("java.lang.Throwable", List.of("printStackTrace")),
            entry("java.io.PrintStream", List.of("print", "printf", "println")),
            entry("java.net.ServerSocket", List.of("close")),
            entry("java.util.concurrent.Future", List.of("cancel")),
            entry("java.util.concurrent.TimeUnit", List.of("sleep", "timedWait")),
            entry("java.util.concurrent.locks.Lock", List.of("lock", "unlock")),
            entry(SLF4J_LOGGER_CLASS, List.of("*")),
            entry(LOG4J_LOGGER_CLASS, List.of("*")),
            entry(LOG4J2_LOGGER_CLASS, List.of("*")),
            entry(JUL_LOGGER_CLASS, List.of("*")));

    /**
     * Static counterparts of the harmful instance rules, checked before SKIPPABLE_STATIC_METHODS.
     */
    private static final Map<String, List<String>> HARMFUL_STATIC_METHODS = Map.ofEntries(
            entry("java.nio.file.Files", List.of("delete", "deleteIfExists")),
            entry("java.lang.System", List.of("exit")),
            entry("com.microsoft.z3.Native", List.of("*")),
            entry("java.lang.invoke.MethodHandleProxies", List.of("asInterfaceInstance")));

    private static final Map<String, List<String>> SKIPPABLE_STATIC_METHODS = Map.ofEntries(
            entry("java.nio.file.Files", List.of("createDirectories", "createDirectory", "createFile", "createLink",
                    "createSymbolicLink", "createTempDirectory", "createTempFile")),
            entry("java.lang.Thread", List.of("dumpStack", "sleep", "yield")),
            entry("java.lang.System", List.of("gc", "runFinalization", "runFinalizersOnExit")),
            entry("org.slf4j.LoggerFactory", List.of("*")));

    /**
     * These results depend on the clock or on randomness, so they differ between runs.
     */
    private static final Map<String, List<String>> UNSOLVABLE_INSTANCE_METHODS = Map.ofEntries(
            entry("java.time.Clock", List.of("instant", "millis")),
            entry("java.util.Random", List.of("*")));

    /**
     * Time and system-property reads give values that cannot be fixed by constraints.
     */
    private static final Map<String, List<String>> UNSOLVABLE_STATIC_METHODS = Map.ofEntries(
            entry("java.lang.System", List.of("currentTimeMillis", "getProperty", "nanoTime")),
            entry("java.time.Instant", List.of("getEpochSecond", "getNano", "now")),
            entry("java.time.LocalDate", List.of("now")),
            entry("java.time.LocalDateTime", List.of("now")),
            entry("java.time.LocalTime", List.of("now")));
}
