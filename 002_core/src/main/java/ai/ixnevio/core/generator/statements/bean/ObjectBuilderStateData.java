/*
 * Holds a class name, a map of builder contents and a variable name for a generated builder
 * statement. The explicit equals and hashCode replace the ones Lombok would generate, and they
 * compare the same three fields plus the superclass state.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;

/**
 * The type Object builder state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ObjectBuilderStateData extends StateData {

    private String simpleClassName;
    private Map<String, String> builderContents;
    private String varName;

    /**
     * Instantiates a new Object builder state data.
     *
     * @param simpleClassName  the simple class name
     * @param builderContents  the builder contents
     * @param varName          the var name
     */
    public ObjectBuilderStateData(String simpleClassName, Map<String, String> builderContents, String varName) {
        this.simpleClassName = simpleClassName;
        // The map is stored as given, so later changes to it by the caller alter this object's
        // equality and hash.
        this.builderContents = builderContents;
        this.varName = varName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        ObjectBuilderStateData other = (ObjectBuilderStateData) o;
        // Two distinct objects are never equal while either simpleClassName is null, empty or
        // whitespace, even if every other field matches; the same instance still passes the
        // earlier this == o check.
        if (StringUtils.isBlank(simpleClassName) || StringUtils.isBlank(other.simpleClassName)) {
            return false;
        }

        return Objects.equals(simpleClassName, other.simpleClassName)
                && Objects.equals(builderContents, other.builderContents)
                && Objects.equals(varName, other.varName);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so any two equal objects get the same hash
        // code.
        return Objects.hash(super.hashCode(), simpleClassName, builderContents, varName);
    }
}
