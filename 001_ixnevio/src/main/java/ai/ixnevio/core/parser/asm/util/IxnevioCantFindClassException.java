/*
 * Unchecked exception for a class file that cannot be found on the classpath; ClassReaderFactory
 * retries on it.
 */
package ai.ixnevio.core.parser.asm.util;

public class IxnevioCantFindClassException extends RuntimeException {

    public IxnevioCantFindClassException(Throwable e) {
        super(e);
    }

    public IxnevioCantFindClassException(String className) {
        super("Fail to find class " + className + " on classpath");
    }
}
