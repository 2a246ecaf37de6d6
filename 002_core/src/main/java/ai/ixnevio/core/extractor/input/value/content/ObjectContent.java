/*
 * Abstract base for contents describing an object of a named target type, holding that type name
 * and a map of property values by name, while subclasses supply the parameter list.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ObjectContent extends Content {

    /**
     * Mutable so a subclass can retarget the content, as updateType does through setTarget.
     */
    private String target;
    private final Map<String, Value> propertiesMap;

    protected ObjectContent(String target) {
        this.target = target;
        this.propertiesMap = new HashMap<>();
    }

    protected ObjectContent(String target, Map<String, Value> propertiesMap) {
        this.target = target;
        // Stores the given map as is, null included, whereas the one-argument constructor starts
        // with an empty HashMap.
        this.propertiesMap = propertiesMap;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, Value> getPropertiesMap() {
        return propertiesMap;
    }

    public abstract List<ParameterExercised> getParameters();

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
