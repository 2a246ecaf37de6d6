/*
 * Pairs a flag telling whether a collection type is generic with its list of generic type names;
 * Lombok generates the accessors.
 */
package ai.ixnevio.core.generator.handlers.beans;

import java.util.List;

import lombok.Data;

@Data
public class GenericCollectionData {
    private boolean isGeneric = false;
    private List<String> fullGenericsList = null;

    public GenericCollectionData(boolean isGeneric, List<String> fullGenericsList) {
        this.isGeneric = isGeneric;
        this.fullGenericsList = fullGenericsList;
    }
}
