/*
 * Calls a named method by reflection, either on an instance or statically on a class, and reports
 * the outcome as a MethodInvokerResult whose success flag is false when the call could not be made
 * or threw. invokeWithTimeOut submits a task that runs invoke on a shared cached thread pool and
 * waits at most one second. The task carries the execution context read on the calling thread and
 * runs invoke inside a ContextAwareOperation. Failures are logged with sanitized messages instead
 * of being thrown. getParametersTypesFromMethodMetadata turns parsed parameter type names into the
 * Class array that invoke uses for the method lookup.
 */
package ai.ixnevio.core.common.reflection;

import ai.ixnevio.core.common.threadfactory.MdcAwareThreadFactory;
import ai.ixnevio.core.common.util.LogMessageUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MethodInvoker {

  /**
   * The longest invokeWithTimeOut waits for a result; past it the task is cancelled and a failed
   * result returned.
   */
  private static final long TIMEOUT_IN_MILLISECONDS = 1000L;
  /**
   * Shared by every instance; a cached pool creates threads on demand and reuses idle ones, so
   * timed calls are not queued behind a fixed number of workers.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool(new MdcAwareThreadFactory());

  /**
   * Inner rather than static so call() can reach the enclosing instance's invoke; it holds
   * everything captured on the submitting thread.
   */
  class CallReflectionMethod implements Callable<MethodInvokerResult> {
    private final ContextWrapper contextWrapper;
    private final Class<?> clazz;
    private final Object obj;
    private final String methodName;
    private final Class<?>[] parametersTypes;
    private final Object[] argsValues;

    CallReflectionMethod(ContextWrapper contextWrapper, Class<?> clazz, Object obj, String methodName, Class<?>[] parametersTypes,
        Object[] argsValues) {
      this.contextWrapper = contextWrapper;
      this.clazz = clazz;
      this.obj = obj;
      this.methodName = methodName;
      this.parametersTypes = parametersTypes;
      this.argsValues = argsValues;
    }

    @Override
    public MethodInvokerResult call() {
      // The context was read on the submitting thread, and this runs on a pool thread, so invoke
      // is wrapped in an operation built from that captured context.
      return new ContextAwareOperation(contextWrapper).execute(() -> invoke(clazz, obj, methodName, parametersTypes, argsValues));
    }

  }

  public MethodInvokerResult invokeWithTimeOut(Class<?> clazz, Object obj, String methodName, Class<?>[] parametersTypes, Object[] argsValues) {
    String simpleClassName = obj != null ? obj.getClass().getSimpleName() : clazz.getSimpleName();
    // ExecutionContextHolder.get() must run here, on the caller's thread, before the work moves to
    // the pool.
    CallReflectionMethod task = new CallReflectionMethod(ExecutionContextHolder.get(), clazz, obj, methodName, parametersTypes, argsValues);
    Future<MethodInvokerResult> future = executor.submit(task);

    try {
      // Blocks for at most 1000 ms. invoke handles the checked reflection exceptions itself, so
      // ExecutionException arises only from unchecked exceptions escaping it.
      return future.get(TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException ex) {
      log.warn("Timed out while reflection invoking. Timeout is set to {} milliseconds.", TIMEOUT_IN_MILLISECONDS);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag that catching InterruptedException cleared, so code further up
      // still sees the interruption.
      Thread.currentThread().interrupt();
      log.warn("InterruptedException occurred while invoking - invocation message {}.",
          LogMessageUtil.sanitizeExceptionMessage(ex.getMessage(), simpleClassName, methodName));
    } catch (ExecutionException ex) {
      log.warn("{} occurred while invoking - invocation message {}.", ex.getClass().getSimpleName(),
          LogMessageUtil.sanitizeExceptionMessage(ex.getMessage(), simpleClassName, methodName));

    } finally {
      // Runs on every path; after success it has no effect, while after a timeout the true
      // argument interrupts the worker so a method that responds to interruption can stop.
      future.cancel(true);
    }
    // Reached only after one of the catches, so the result carries no value and a false success
    // flag.
    return new MethodInvokerResult(null, false);
  }

  /**
   * Calls statically on clazz when obj is null, otherwise on obj, passing argsValues with
   * parametersTypes to MethodUtilWrapper; the reflective return value is wrapped with success
   * true.
   */
  public MethodInvokerResult invoke(Class<?> clazz, Object obj, String methodName, Class<?>[] parametersTypes, Object[] argsValues) {
    // With neither an instance nor a class there is nothing to call or name in log messages.
    if (obj == null && clazz == null)
      return new MethodInvokerResult(null, false);

    String simpleClassName = obj != null ? obj.getClass().getSimpleName() : clazz.getSimpleName();
    try {
      if (obj == null) {
        return new MethodInvokerResult(MethodUtilWrapper.invokeStaticMethod(clazz, methodName, argsValues, parametersTypes), true);
      } else {
        return new MethodInvokerResult(MethodUtilWrapper.invokeMethod(obj, methodName, argsValues, parametersTypes), true);

      }

    } catch (InvocationTargetException e) {
      // The exception thrown by the called method itself, as opposed to the reflection wrapper.
      Throwable targetException = e.getTargetException();
      // An InterruptedException from the target, such as one raised when invokeWithTimeOut cancels
      // the task, is logged at info level rather than as a warning.
      if (targetException instanceof InterruptedException) {
        log.info("Thread is interrupted.");
      } else {
        log.warn(
            "{} occurred while invoking reflection - invocation message ({}) - target exception ({}) - target message ({}) ",
            e.getClass().getSimpleName(),
            LogMessageUtil.sanitizeExceptionMessage(e.getMessage(), simpleClassName, methodName),
            targetException == null ? "null" : targetException.getClass().getSimpleName(),
            targetException == null ? "null" : LogMessageUtil.sanitizeExceptionMessage(targetException.getMessage(), simpleClassName, methodName));
      }
    } catch (NoSuchMethodException | IllegalAccessException e) {
      // The method could not be found with these parameter types or was not accessible.
      log.warn("{} occurred while invoking reflection - message {} ", e.getClass().getSimpleName(),
          LogMessageUtil.sanitizeExceptionMessage(e.getMessage(), simpleClassName, methodName));
    }
    return new MethodInvokerResult(null, false);
  }

  /**
   * Maps each parameter's type string through TypeUtil.getClassByValueType in declaration order,
   * so position i of the array matches parameter i; no parameters give an empty array.
   */
  public Class<?>[] getParametersTypesFromMethodMetadata(MethodMetadata metadata) {
    List<MethodParameterMetadata> parameters = metadata.getParameters();
    if (parameters.isEmpty()) {
      return new Class[0];
    }
    return parameters.stream().map(parameter -> {
      String valueType = parameter.getType();
      return TypeUtil.getClassByValueType(valueType);
    }).toArray(Class[]::new);
  }
}
