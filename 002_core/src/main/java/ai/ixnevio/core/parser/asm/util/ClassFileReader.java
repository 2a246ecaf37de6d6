package ai.ixnevio.core.parser.asm.util;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.io.InputStream;

import org.objectweb.asm.ClassReader;

/**
 * Utility class for reading Java class files as ASM ClassReader objects.
 *
 * <p>This class provides methods to load class files from different classloaders,
 * with built-in retry mechanisms for classes that may not be immediately available.</p>
 *
 */
public class ClassFileReader {
  /**
   * readClass sets this on every call and openResourceStream reads it during retries, so one
   * instance serves one read at a time.
   */
  private ClassLoader classLoader;

  /**
   * Reads a class file from the specified classloader and returns an ASM ClassReader.
   *
   * <p>This method attempts to locate and read the .class file for the given class name
   * using the provided classloader. The class name should be in dot notation
   * (e.g., "com.example.MyClass"). The conversion to the JVM's internal format is handled internally.</p>
   *
   * <p>If the class file cannot be found, the method will automatically retry
   * with exponential backoff delays up to a maximum number of attempts.</p>
   *
   * @param classLoader The classloader to use for reading the class file
   * @param className The fully qualified class name to read (in dot notation, e.g., "com.example.MyClass")
   * @return An ASM ClassReader for the requested class
   * @throws IxnevioCantFindClassException if the class cannot be found after all retry attempts
   * @throws IllegalArgumentException if the class file cannot be read
   */
  public ClassReader readClass(ClassLoader classLoader, String className) {
    // Must be set before openClassStream, because the retried lookup reads the field rather than a
    // parameter.
    this.classLoader = classLoader;
    final InputStream inputStream = this.openClassStream(className);
    try (InputStream stream = inputStream) {
      return new ClassReader(inputStream);
    } catch (Exception e) {
      throw new IllegalArgumentException("Exception " + e.getMessage() + "" +
        " while reading class '" + className + "' from classloader", e);
    }
  }

  /**
   * Opens an input stream for the specified class with retry logic.
   *
   * <p>This method configures an exponential backoff retry strategy and attempts
   * to open the class file stream. Only a missing class triggers a retry.</p>
   *
   * @param className The class name to open (in dot notation)
   * @return An InputStream for the class file
   * @throws IxnevioCantFindClassException if the class cannot be found after all retry attempts
   */
  private InputStream openClassStream(String className) {
    // Configure exponential backoff: 100ms, 200ms, 400ms, 800ms, 1600ms, 3200ms, 6400ms
    final int startDelayMillis = 100;
    final int backOffMultiplier = 2;
    IntervalFunction intervalFunction = IntervalFunction.ofExponentialBackoff(
      startDelayMillis,
      backOffMultiplier
    );

    // Eight attempts are one try plus seven retries, so a missing class blocks the caller for
    // about 12.7 s of waits (100 + 200 + ... + 6400 ms) before failing.
    final int maximumNumberOfAttempts = 8;
    RetryConfig config = RetryConfig.custom()
      .maxAttempts(maximumNumberOfAttempts)
      .intervalFunction(intervalFunction)
      .retryExceptions(IxnevioCantFindClassException.class)
      .failAfterMaxAttempts(true)
      .build();

    // A new Retry per call, so attempt counts never carry over from one class to the next.
    Retry retry = Retry.of("classOnClasspath", config);
    return Retry.decorateFunction(retry, this::openResourceStream).apply(className);
  }

  /**
   * Opens a resource stream for the specified class.
   *
   * <p>This method handles the actual I/O operation of locating and opening
   * the class file resource. It converts the class name to the appropriate
   * resource path format (replacing dots with slashes and adding .class extension).</p>
   *
   * <p><strong>Note:</strong> This method does not close the stream, as the caller
   * is responsible for managing the returned InputStream lifecycle.</p>
   *
   * @param className The class name to open (in dot notation)
   * @return An InputStream for the class file
   * @throws IxnevioCantFindClassException if the class cannot be found
   */
  private InputStream openResourceStream(String className) {
    // Convert qualified name to file form.  Do not close this InputStream.
    final String resourcePath = className.replace(".", "/") + ".class";
    final InputStream inputStream = classLoader.getResourceAsStream(resourcePath);
    if (inputStream == null) {
      // The retry is configured to trigger on this exception until the max number of attempts is reached.
      throw new IxnevioCantFindClassException(className);
    }

    return inputStream;
  }

}
