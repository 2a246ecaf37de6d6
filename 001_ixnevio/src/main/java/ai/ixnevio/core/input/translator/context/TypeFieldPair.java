package ai.ixnevio.core.input.translator.context;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A field of the target class as declared in the YAML "fields" list ("Type name"): its short type,
 * generic type and name.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class TypeFieldPair {

    private final String type;
    private final String genericType;
    private final String field;
}
