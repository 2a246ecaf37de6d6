/*
 * Holds class metadata attached to an unknown object content: field properties keyed by string,
 * constructor and static factory method metadata, and a builder flag, set only through the
 * all-args constructor.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class UnknownObjectContentExtraInfo {
    private Map<String, FieldProperties> allFields;
    private List<MethodMetadata> constructors;
    private List<MethodMetadata> staticConstructFunctions;
    private boolean hasBuilder;
}
