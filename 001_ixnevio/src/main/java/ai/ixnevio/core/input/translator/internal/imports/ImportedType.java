package ai.ixnevio.core.input.translator.internal.imports;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A type as it is written in the YAML once registered in the ImportsHandler: the short type and
 * the short generic type (null when there is none).
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class ImportedType {

    private final String type;
    private final String genericType;
}
