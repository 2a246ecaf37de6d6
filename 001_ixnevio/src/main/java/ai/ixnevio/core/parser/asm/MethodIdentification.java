package ai.ixnevio.core.parser.asm;

import lombok.Data;

/**
 * Identifies a method by the class that declares it and its bytecode signature (name plus
 * descriptor). Used as a map key and to detect methods already visited on a path.
 */
@Data
public class MethodIdentification {
    private final String className;
    private final String signature;
}
