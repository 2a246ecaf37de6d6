package ai.ixnevio.core.parser.asm.metadata;

import lombok.Data;

/**
 * A field read from bytecode: its name, declared type, generic type (null when none) and access
 * flags (java.lang.reflect.Modifier bits).
 */
@Data
public class FieldMetadata {
    private final String name;
    private final String type;
    private final String genericType;
    private final int access;
}
