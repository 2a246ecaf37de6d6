package ai.ixnevio.core.parser.asm.instruction.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class InstructionUtil {

    /**
     * Marker for a hashCode value returned from a String.
     */
    public static final String HASHCODE_RETURN_FROM_STRING = "hashcode-returned-from-string";

    /**
     * Marker for an ordinal value returned from an enum.
     */
    public static final String ORDINAL_RETURN_FROM_ENUM = "ordinal-returned-from-enum";

    /**
     * Marker for an index taken from an array of enum ordinals.
     */
    public static final String INDEX_FROM_ARRAY_OF_ORDINAL_RETURN_FROM_ENUM = "index-from-array-of-ordinal-returned-from-enum";
}
