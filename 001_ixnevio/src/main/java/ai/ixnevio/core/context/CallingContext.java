/*
 * Process-wide flag that ExecutionContextHolder reads to decide whether a missing thread context
 * is an error.
 */
package ai.ixnevio.core.context;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.UtilityClass;

@UtilityClass
public class CallingContext {

    @Setter @Getter private static boolean plugin = false;
}
