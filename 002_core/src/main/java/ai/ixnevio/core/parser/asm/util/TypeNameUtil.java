package ai.ixnevio.core.parser.asm.util;

import org.objectweb.asm.Type;

/**
 * Utility class for converting between different Java type representations.
 *
 * <p>This class provides methods for working with Java types in various formats:
 * internal names (as used in bytecode) and human-readable class names.</p>
 *
 */
public final class TypeNameUtil {

  /**
   * Extracts the package name from an internal class name.
   *
   * <p>This method converts the internal name format (with forward slashes)
   * to a standard package name format (with dots).</p>
   *
   * @param name The internal class name (e.g., "com/example/MyClass")
   * @return The package name (e.g., "com.example"), or null if no package
   */
  public static String getPackageName(String name) {
    // "com/example/MyClass" gives "com.example". A name without "/" (default package) gives null,
    // and a null name throws.
    return name.contains("/") ?
      name.substring(0, name.lastIndexOf("/")).replace("/", ".") : null;
  }

  /**
   * Converts an internal class name to a readable class name.
   *
   * @param internalName The internal class name (may be null)
   * @return The readable class name, or null if input is null
   */
  public static String getClassNameFromInternal(String internalName) {
    // A plain internal name such as "java/lang/String" gives "java.lang.String"; names starting
    // with "[" are read as array descriptors, so "[I" gives "int[]".
    return (internalName == null) ? null : toClassName(Type.getObjectType(internalName));
  }

  /**
   * Converts an ASM Type to its readable class name.
   *
   * <p>This method converts from ASM's internal type representation to
   * the standard Java class name format. It handles:</p>
   *
   * <ul>
   *   <li>Primitive types (returns keyword name)</li>
   *   <li>Array types (returns name with brackets)</li>
   *   <li>Object types (returns fully qualified class name)</li>
   * </ul>
   *
   * @param type The ASM Type to convert (may be null)
   * @return The readable class name, or null if input is null
   */
  public static String toClassName(Type type) {
    // Nested classes keep "$", so the result is like "com.example.Outer$Inner".
    return (type == null) ? null : type.getClassName();
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private TypeNameUtil() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
