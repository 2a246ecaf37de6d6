package ai.ixnevio.core.input.translator.context;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The full type (and generic type) known for a uuid during a translation. A pair without a class
 * name stands for an unknown type (see UuidTypeCache.get).
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class UuidTypePair {

    private final String uuid;
    private final String fullClassName;
    private final String fullGenericClassName;

    /**
     * Leaves the generic class name null.
     */
    public UuidTypePair(String uuid, String fullClassName) {
        this(uuid, fullClassName, null);
    }

    /**
     * True when no type is known for the uuid.
     */
    public boolean isNullValue() {
        return fullClassName == null;
    }
}
