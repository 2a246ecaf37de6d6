package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A statement that reads one element of an array variable into a new variable, rendered as
 * "Type variableName = arrayVariableName[index];".
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ArrayItemStateData extends StateData {

    private final String type;

    private final int index;

    private final String variableName;

    private final String arrayVariableName;
}
