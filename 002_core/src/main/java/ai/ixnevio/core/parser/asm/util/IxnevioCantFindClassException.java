package ai.ixnevio.core.parser.asm.util;

/**
 * Exception thrown when a class cannot be found on the classpath.
 * This exception is used to differentiate "class not found" scenarios from other I/O errors,
 * allowing the retry mechanism to trigger retry attempts specifically for missing classes.
 */
public class IxnevioCantFindClassException extends RuntimeException {

  /**
   * Constructs a new IxnevioCantFindClassException with a detailed message.
   *
   * @param className The name of the class that could not be found (dot notation)
   */
  public IxnevioCantFindClassException(String className) {
    // ClassFileReader retries only on this exception type, so throwing it for any other failure
    // would also trigger the retry loop.
    super("Fail to find class " + className + " on classpath");
  }
}
