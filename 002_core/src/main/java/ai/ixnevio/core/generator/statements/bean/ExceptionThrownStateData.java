/*
 * Holds the exception type, exception name and function name for a thrown-exception statement;
 * Lombok adds getters and setters.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class ExceptionThrownStateData extends StateData {
    private String exceptionThrownType;
    private String exceptionName;
    private String functionName;
}
