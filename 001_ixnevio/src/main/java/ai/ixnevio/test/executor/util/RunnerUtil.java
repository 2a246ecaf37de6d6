package ai.ixnevio.test.executor.util;

import lombok.experimental.UtilityClass;

/**
 * Helpers for reading the outcome of a test run.
 */
@UtilityClass
public class RunnerUtil {

    /**
     * Line of the first stack frame that lies in the test class (or one of its nested classes), which
     * is the failing line of the test method; -1 when no frame is in that class.
     */
    public static int findLineNumberFromStackTrace(StackTraceElement[] stackTrace, String className) {
        if (stackTrace == null || className == null) {
            return -1;
        }
        for (StackTraceElement element : stackTrace) {
            String frameClass = element.getClassName();
            if (frameClass.equals(className) || frameClass.startsWith(className + "$")) {
                return element.getLineNumber();
            }
        }
        return -1;
    }
}
