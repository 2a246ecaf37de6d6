/*
 * Carries the values for a generated InputStream initialization statement. One constructor takes a
 * Class, keeps its simple name and stores a length; the other takes the type name as a string and
 * fixes the length at 0. All fields are final, so Lombok provides getters only, plus equals and
 * hashCode that include the superclass.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The type InputStream initialization Test state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InputStreamInitTestStateData extends StateData {
    private final String inputStreamTypeDeclaration;
    private final String variableName;
    private final String valuesList;
    private final String inputStreamType;
    private final boolean hasGeneric;
    private final String functionName;
    private final int length;

    /**
     * Instantiates a new InputStream initialisation test state data.
     **/
    public InputStreamInitTestStateData(String inputStreamTypeDeclaration, String variableName,
            String valuesList, Class<?> type, boolean hasGeneric, String functionName, int length) {
        this.inputStreamTypeDeclaration = inputStreamTypeDeclaration;
        this.variableName = variableName;
        this.valuesList = valuesList;
        // getSimpleName drops the package, so a class named java.io.ByteArrayInputStream becomes
        // "ByteArrayInputStream"; a null type throws NullPointerException here.
        this.inputStreamType = type.getSimpleName();
        this.hasGeneric = hasGeneric;
        this.functionName = functionName;
        this.length = length;
    }

    /**
     * Instantiates a new InputStream initialisation test state data.
     **/
    public InputStreamInitTestStateData(String inputStreamTypeDeclaration, String variableName,
            String valuesList, String inputStreamType, boolean hasGeneric, String functionName) {
        this.inputStreamTypeDeclaration = inputStreamTypeDeclaration;
        this.variableName = variableName;
        this.valuesList = valuesList;
        this.inputStreamType = inputStreamType;
        this.hasGeneric = hasGeneric;
        this.functionName = functionName;
        // This constructor takes no length argument, so length is always 0 when the type is given
        // as a string.
        this.length = 0;
    }
}
