/*
 * Classifies method calls met during analysis so the caller can decide whether to model or skip
 * them. shouldSkipCall and the access and class checks answer yes or no from access flags, package
 * prefixes, and enum or private-inner status. The check methods instead return a three-way
 * SpecialCheckReturnType by matching a class and method name against fixed rule tables. Instance
 * lookups start from a StackValue's class type, and static lookups start from a class name. Both
 * load classes through the shared classLoader and fall back to NOT_MATCHED when loading fails.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class FunctionsToSkipUtil {

  /**
   * Both prefixes end in a dot, so java.util.List matches while a package such as javafx.scene
   * does not.
   */
  public static final String JAVA_PACKAGE_PREFIX = "java.";

  public static final String JAVAX_PACKAGE_PREFIX = "javax.";

  /**
   * These four logger class names key wildcard entries in SKIPPABLE_FUNCTIONS, so every instance
   * call on them is reported as skippable.
   */
  public static final String SLF4J_LOGGER_CLASS = "org.slf4j.Logger";

  public static final String LOG4J_LOGGER_CLASS = "org.apache.log4j.Logger";

  public static final String LOG4J2_LOGGER_CLASS = "org.apache.logging.log4j.Logger";

  public static final String JUL_LOGGER_CLASS = "java.util.logging.Logger";

  /**
   * Used for every class lookup and handed to each TypeUtil and ClassUtil built per call, so
   * results depend on what this loader can see.
   */
  private final ClassLoader classLoader;

  /**
   * Any one condition suffices: hidden access, a non-instrumentable owner class, an array-typed
   * result, or an Object method matched by name and arity.
   */
  public boolean shouldSkipCall(StackValue owner, Value res, String name, int access, int argsCount) {
    return isHiddenAccess(access) || isNonInstrumentableClass(owner.getClassType())
        || res.getIxnevioType() == IxnevioType.ARRAY || isObjectBaseMethod(name, argsCount);
  }

  /**
   * Both name and argument count must match. For example, equals with one argument matches and
   * equals with two does not, while wait matches with zero, one or two arguments.
   */
  public static boolean isObjectBaseMethod(String name, int argsCount) {
    return "toString".equals(name) && argsCount == 0 || //
        "hashCode".equals(name) && argsCount == 0 || //
        "clone".equals(name) && argsCount == 0 || //
        "equals".equals(name) && argsCount == 1 || //
        "finalize".equals(name) && argsCount == 0 || //
        "getClass".equals(name) && argsCount == 0 || //
        "notify".equals(name) && argsCount == 0 || //
        "notifyAll".equals(name) && argsCount == 0 || //
        "wait".equals(name) && (argsCount == 0 || argsCount == 1 || argsCount == 2);
  }

  /**
   * Hidden access or a private owner class gives true first. Otherwise an enum is never external,
   * so java.time.DayOfWeek yields false despite its java. prefix, and the remaining classes depend
   * on isPlatformClass.
   */
  public boolean isExternalOwner(String owner, int access) {
    TypeUtil typeUtil = new TypeUtil(classLoader);
    return (isHiddenAccess(access) || ClassWrapperCache.getClassWrapper(classLoader, owner).isPrivate())
        ? true
        : typeUtil.isEnum(owner) ? false : isPlatformClass(owner);
  }

  /**
   * Unlike isExternalOwner, this counts enums as non-instrumentable, alongside platform classes
   * and private inner classes.
   */
  public boolean isNonInstrumentableClass(String className) {
    TypeUtil typeUtil = new TypeUtil(classLoader);
    ClassUtil classUtil = new ClassUtil(classLoader);
    return isPlatformClass(className) || typeUtil.isEnum(className)
        || classUtil.isPrivateInnerClass(className);
  }

  /**
   * MockPackageFilter can add packages beyond the two fixed prefixes.
   */
  public static boolean isPlatformClass(String className) {
    return className.startsWith(JAVA_PACKAGE_PREFIX)
        || className.startsWith(JAVAX_PACKAGE_PREFIX)
        || MockPackageFilter.isUnmockablePackage(className);
  }

  /**
   * True for non-public synthetic methods and for private static methods. A private instance
   * method, or a public synthetic method, returns false.
   */
  public static boolean isHiddenAccess(int access) {
    return MethodUtil.isSyntheticAccess(access) && !MethodUtil.isPublicAccess(access) //
        || MethodUtil.isPrivateAccess(access) && MethodUtil.isStaticAccess(access);
  }


  /**
   * NOT_MATCHED means no rule applied; the other two values say a rule applied and whether it came
   * from a harmful table.
   */
  public static enum SpecialCheckReturnType {
    NOT_MATCHED, MATCHED_NOT_HARMFUL, MATCHED_HARMFUL
  }

  /**
   * Selects which family of rule tables checkFunction consults.
   */
  private static enum FunctionType {
    FUNCTIONS_TO_SKIP, FUNCTIONS_UNSOLVABLE
  }

  public SpecialCheckReturnType checkSkipFunctionOnValue(StackValue arg0, String name) {
    return checkValueFunction(arg0, name, FunctionType.FUNCTIONS_TO_SKIP);
  }

  public SpecialCheckReturnType checkUnsolvableFunctionOnValue(StackValue arg0, String name) {
    return checkValueFunction(arg0, name, FunctionType.FUNCTIONS_UNSOLVABLE);
  }


  /**
   * A null receiver, or a class type the loader cannot load, gives NOT_MATCHED rather than an
   * exception. A loaded class is checked against the instance-method tables.
   */
  private SpecialCheckReturnType checkValueFunction(StackValue arg0, String name, FunctionType functionType) {
    if (arg0 != null) {
      Class<?> clazz;
      try {
        clazz = classLoader.loadClass(arg0.getClassType());
      } catch (Exception e) {
        return SpecialCheckReturnType.NOT_MATCHED;
      }
      return checkFunction(clazz, name, true, functionType);
    } else {
      return SpecialCheckReturnType.NOT_MATCHED;
    }
  }



  public SpecialCheckReturnType checkSkipFunctionByName(String className, String name) {
    return checkFunctionByClassName(className, name, FunctionType.FUNCTIONS_TO_SKIP);
  }

  public SpecialCheckReturnType checkUnsolvableFunctionByName(String className, String name) {
    return checkFunctionByClassName(className, name, FunctionType.FUNCTIONS_UNSOLVABLE);
  }



  /**
   * Same fallback as the instance path, but the static-method tables are searched.
   */
  private SpecialCheckReturnType checkFunctionByClassName(String className, String name,
      FunctionType functionType) {
    Class<?> clazz;
    try {
      clazz = classLoader.loadClass(className);
    } catch (Exception e) {
      return SpecialCheckReturnType.NOT_MATCHED;
    }
    return checkFunction(clazz, name, false, functionType);
  }


  private SpecialCheckReturnType checkFunction(Class<?> clazz, String name, boolean isInstance,
      FunctionType functionType) {
    SpecialCheckReturnType res;

    // Unsolvable lookups never report harmful. The skip path checks the harmful table first, so a
    // name listed in both tables comes out MATCHED_HARMFUL.
    if (functionType == FunctionType.FUNCTIONS_UNSOLVABLE) {
      boolean f = isInstance
          ? isListedInRules(clazz, name, UNSOLVABLE_INSTANCE_METHODS)
          : isListedInRules(clazz, name, UNSOLVABLE_STATIC_METHODS);

      res = toSpecialCheckResult(f);
    } else {
      // For example, Thread.wait is in HARMFUL_FUNCTIONS and yields MATCHED_HARMFUL. Thread.notify
      // is only in SKIPPABLE_FUNCTIONS and yields MATCHED_NOT_HARMFUL.
      if (isInstance) {
        if (isListedInRules(clazz, name, HARMFUL_FUNCTIONS)) {
          res = SpecialCheckReturnType.MATCHED_HARMFUL;
        } else {
          boolean f = isListedInRules(clazz, name, SKIPPABLE_FUNCTIONS);
          res = toSpecialCheckResult(f);
        }
      } else {
        if (isListedInRules(clazz, name, HARMFUL_STATIC_METHODS)) {
          res = SpecialCheckReturnType.MATCHED_HARMFUL;
        } else {
          boolean f = isListedInRules(clazz, name, SKIPPABLE_STATIC_METHODS);
          res = toSpecialCheckResult(f);
        }
      }
    }
    return res;

  }

  private SpecialCheckReturnType toSpecialCheckResult(boolean f) {
    return f ? SpecialCheckReturnType.MATCHED_NOT_HARMFUL : SpecialCheckReturnType.NOT_MATCHED;
  }

  /**
   * Each rule key is loaded by name, and keys that fail to load are skipped. A rule applies when
   * TypeUtil.isSecondClassInheritsFromFirst accepts the rule class against the looked-up class;
   * then a listed name or "*" matches. Map iteration order is unspecified, but any single hit
   * returns true, so order does not change the result.
   */
  private boolean isListedInRules(Class<?> clazz, String name, Map<String, List<String>> rules) {
    for (Map.Entry<String, List<String>> e1 : rules.entrySet()) {
      Class<?> clazz1;
      try {
        clazz1 = classLoader.loadClass(e1.getKey());
      } catch (Exception e) {
        continue;
      }
      if (TypeUtil.isSecondClassInheritsFromFirst(clazz1, clazz)) {
        for (String name1 : e1.getValue()) {
          if (name1.equals(name) || name1.equals("*")) {
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * Instance methods reported as MATCHED_HARMFUL by skip checks; the Selector entry's "*" covers
   * every method name.
   */
  private static final Map<String, List<String>> HARMFUL_FUNCTIONS = Map.ofEntries( //
      Map.entry("java.lang.Runtime",
          List.of("exec", "exit", "halt", "wait")),

      Map.entry("java.lang.Thread",
          List.of("destroy", "interrupt", "join", "run", "start", "stop", "suspend", "wait")),

      Map.entry("java.net.ServerSocket",
          List.of("accept", "bind")),

      Map.entry("java.nio.channels.Selector",
          List.of("*")),

      Map.entry("java.util.concurrent.CompletableFuture",
          List.of("complete", "completeAsync")),

      Map.entry("java.util.concurrent.CountDownLatch",
          List.of("await", "countDown")),

      Map.entry("java.util.concurrent.CyclicBarrier",
          List.of("await")),

      Map.entry("java.util.concurrent.ExecutorService",
          List.of("awaitTermination", "invokeAll", "invokeAny", "shutdown", "shutdownNow", "submit")),

      Map.entry("java.util.concurrent.Future",
          List.of("get")));


  /**
   * Instance methods reported as MATCHED_NOT_HARMFUL, reached only when no harmful rule matched
   * first.
   */
  private static final Map<String, List<String>> SKIPPABLE_FUNCTIONS = Map.ofEntries( //

      Map.entry("java.lang.Runtime",
          List.of("gc", "notify", "notifyAll", "runFinalization", "runFinalizersOnExit",
              "traceInstructions", "traceMethodCalls")),

      Map.entry("java.lang.Thread",
          List.of("notify", "notifyAll", "resume")),

      Map.entry("java.lang.Throwable",
          List.of("printStackTrace")),

      Map.entry("java.io.PrintStream",
          List.of("print", "printf", "println")),

      Map.entry("java.net.ServerSocket",
          List.of("close")),

      Map.entry("java.util.concurrent.Future",
          List.of("cancel")),

      Map.entry("java.util.concurrent.TimeUnit",
          List.of("sleep", "timedWait")),

      Map.entry("java.util.concurrent.locks.Lock",
          List.of("lock", "unlock")),

      Map.entry(SLF4J_LOGGER_CLASS,
          List.of("*")),

      Map.entry(LOG4J_LOGGER_CLASS,
          List.of("*")),

      Map.entry(LOG4J2_LOGGER_CLASS,
          List.of("*")),

      Map.entry(JUL_LOGGER_CLASS,
          List.of("*")));


  /**
   * Static counterpart of HARMFUL_FUNCTIONS, read only by name-based skip checks.
   */
  private static final Map<String, List<String>> HARMFUL_STATIC_METHODS = Map.ofEntries( //

      Map.entry("java.nio.file.Files",
          List.of("delete", "deleteIfExists")),

      Map.entry("java.lang.System",
          List.of("exit")),

      Map.entry("com.microsoft.z3.Native",
          List.of("*")),

      Map.entry("java.lang.invoke.MethodHandleProxies",
          List.of("asInterfaceInstance")));


  /**
   * Files appears in both static tables with distinct names, so Files.delete yields
   * MATCHED_HARMFUL and Files.createFile yields MATCHED_NOT_HARMFUL.
   */
  private static final Map<String, List<String>> SKIPPABLE_STATIC_METHODS = Map.ofEntries( //

      Map.entry("java.nio.file.Files",
          List.of("createDirectories", "createDirectory", "createFile", "createLink", "createSymbolicLink",
              "createTempDirectory", "createTempFile")),

      Map.entry("java.lang.Thread",
          List.of("dumpStack", "sleep", "yield")),

      Map.entry("java.lang.System",
          List.of("gc", "runFinalization", "runFinalizersOnExit")),

      Map.entry("org.slf4j.LoggerFactory",
          List.of("*")));


  /**
   * Consulted only for unsolvable instance checks. A hit gives MATCHED_NOT_HARMFUL, so any method
   * on java.util.Random matches through "*".
   */
  private static final Map<String, List<String>> UNSOLVABLE_INSTANCE_METHODS = Map.ofEntries( //

      Map.entry("java.time.Clock",
          List.of("instant", "millis")),

      Map.entry("java.util.Random",
          List.of("*")));


  /**
   * Static unsolvable rules, used only by checkUnsolvableFunctionByName.
   */
  private static final Map<String, List<String>> UNSOLVABLE_STATIC_METHODS = Map.ofEntries( //

      Map.entry("java.lang.System",
          List.of("currentTimeMillis", "getProperty", "nanoTime")),

      Map.entry("java.time.Instant",
          List.of("getEpochSecond", "getNano", "now")),

      Map.entry("java.time.LocalDate",
          List.of("now")),

      Map.entry("java.time.LocalDateTime",
          List.of("now")),

      Map.entry("java.time.LocalTime",
          List.of("now")),

      Map.entry("ai.ixnevio.core.common.CoreClassLoader",
          List.of("get")));

}
