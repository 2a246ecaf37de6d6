/*
 * Holds the data for one builder-style statement: a simple class name, a map of builder contents
 * and a variable name, each settable after construction. Equality first requires the same concrete
 * class and an equal superclass part, then compares all three fields only when both class names
 * are non-blank.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class ObjectBuilderStateData extends StateData {

    private String simpleClassName;

    private Map<String, String> builderContents;

    private String varName;

    public ObjectBuilderStateData(String simpleClassName, Map<String, String> builderContents, String varName) {
        this.simpleClassName = simpleClassName;
        this.builderContents = builderContents;
        this.varName = varName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a subclass instance is never
        // equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ObjectBuilderStateData that = (ObjectBuilderStateData) o;
        // distinct instances without a class name are never considered equal
        if (!StringUtils.isBlank(simpleClassName) && !StringUtils.isBlank(that.simpleClassName)) {
            return Objects.equals(simpleClassName, that.simpleClassName) && Objects.equals(builderContents, that.builderContents) && Objects.equals(varName, that.varName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects that equals accepts have equal fields and an equal super part, so they also hash
        // alike.
        return Objects.hash(super.hashCode(), simpleClassName, builderContents, varName);
    }
}
