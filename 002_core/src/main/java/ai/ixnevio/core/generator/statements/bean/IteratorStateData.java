package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The type Iterator state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IteratorStateData extends StateData {
    /**
     * These fields are not final, so Lombok generates setters as well as getters. Equality also
     * includes the StateData fields because of callSuper.
     */
    private String objectType;
    private String variableName;
    private String invokedVariable;

    /**
     * Instantiates a new Iterator state data.
     *
     * @param objectType      the object type
     * @param variableName    the variable name
     * @param invokedVariable the invoked variable
     */
    public IteratorStateData(String objectType, String variableName, String invokedVariable) {
        this.objectType = objectType;
        this.variableName = variableName;
        this.invokedVariable = invokedVariable;
    }
}
