/*
 * Holds three shared string constants whose texts label a string hashcode, an enum ordinal, and an
 * index taken from an array of ordinals.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

public final class InstructionUtil {

  public static final String HASHCODE_RETURN_FROM_STRING = "hashcode-returned-from-string";

  public static final String ORDINAL_RETURN_FROM_ENUM = "ordinal-returned-from-enum";

  public static final String INDEX_FROM_ARRAY_OF_ORDINAL_RETURN_FROM_ENUM =
      "index-from-array-of-ordinal-returned-from-enum";
  /**
   * The constructor throws, so even reflective instantiation fails.
   */
  private InstructionUtil() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
