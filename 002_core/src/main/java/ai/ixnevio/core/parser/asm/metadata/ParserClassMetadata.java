/*
 * Holds one parsed class: the name its class file declares, its superclass name, and the method
 * list MetadataExtractor builds, with own methods before inherited ones. For primitive and array
 * names, superName is null and the list is empty. getMethods hands out the stored list itself.
 */
package ai.ixnevio.core.parser.asm.metadata;

import java.util.List;

public class ParserClassMetadata {
    private final String owner;
    private final String superName;
    private final List<ParserMethodMetadata> methods;


    public ParserClassMetadata(String owner, String superName, List<ParserMethodMetadata> methods) {
        this.owner = owner;
        this.superName = superName;
        this.methods = methods;
    }

    public String getSuperName() {
        return superName;
    }

    public String getOwner() {
        return owner;
    }

    public List<ParserMethodMetadata> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return "ParserClassMetadata{" +
                "owner='" + owner + '\'' +
                ", superName='" + superName + '\'' +
                '}';
    }
}
