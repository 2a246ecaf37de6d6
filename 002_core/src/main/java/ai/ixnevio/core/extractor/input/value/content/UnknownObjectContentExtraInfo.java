/*
 * Holds metadata for an object whose construction is not modelled in more detail: a map of
 * FieldProperties keyed by string, a constructor list and a list held as staticConstructFunctions.
 * All three are set once through the constructor and read back through getters.
 * UnknownObjectContent keeps one instance of it outside JSON.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;

import java.util.List;
import java.util.Map;

public class UnknownObjectContentExtraInfo {

    private Map<String, FieldProperties> allFields;
    private List<ParserMethodMetadata> constructors;

    private List<ParserMethodMetadata> staticConstructFunctions;

    public Map<String, FieldProperties> getAllFields() {
        return allFields;
    }

    public List<ParserMethodMetadata> getConstructors() {
        return constructors;
    }

    public List<ParserMethodMetadata> getStaticConstructFunctions() {
        return staticConstructFunctions;
    }

    public UnknownObjectContentExtraInfo(Map<String, FieldProperties> allFields,
                                         List<ParserMethodMetadata> constructors, List<ParserMethodMetadata> staticConstructFunctions) {
        this.allFields = allFields;
        this.constructors = constructors;
        this.staticConstructFunctions = staticConstructFunctions;
    }
}
