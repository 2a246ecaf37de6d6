/*
 * Shared constants: a hash label prefix and 32, the length of a hex-encoded MD5 digest.
 */
package ai.ixnevio.core.reconciliator.handlers.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ReconciliatorConstants {

    public final String HASH_TEXT = "hash: ";

    public final int MD5_HASH_CHARS_SIZE = 32;

}
