package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The type Local method state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LocalMethodStateData extends StateData {
    private String objectName;
    private String functionName;
    private List<String> varArgs;
    private boolean includeIfNull;

    /**
     * Gets var args.
     *
     * @return the var args
     */
    public String getVarArgs() {
        // Joins with no separator, so each argument must carry its own commas or spaces. For
        // example, "a" and ", b" give "a, b", and no arguments give "". This replaces the List
        // getter that Lombok would otherwise generate.
        return String.join("", varArgs);
    }

    /**
     * Instantiates a new Local method state data.
     *
     * @param objectName    the object name
     * @param functionName  the function name
     * @param includeIfNull the include if null flag
     * @param args          the args
     */
    public LocalMethodStateData(String objectName, boolean includeIfNull, String functionName, String... args) {
        this.objectName = objectName;
        this.includeIfNull = includeIfNull;
        this.functionName = functionName;
        // Arrays.asList returns a fixed-size list backed by the args array. Calling add or remove
        // on it throws UnsupportedOperationException.
        this.varArgs = Arrays.asList(args);
    }

}
