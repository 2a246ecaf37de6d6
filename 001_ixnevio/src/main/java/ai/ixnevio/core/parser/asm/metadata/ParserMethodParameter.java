/*
 * Holds one method parameter's erased type and optional generic text, both fixed at construction.
 * The name starts empty and is set later, from local-variable debug info or an argN fallback.
 */
package ai.ixnevio.core.parser.asm.metadata;

public class ParserMethodParameter {
    private String name;
    private final String type;
    private final String genericType;

    public ParserMethodParameter(String type, String genericType) {
        this.type = type;
        this.genericType = genericType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getGenericType() {
        return genericType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The text form leaves out the generic type.
     */
    @Override
    public String toString() {
        return "ParserMethodParameter{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
