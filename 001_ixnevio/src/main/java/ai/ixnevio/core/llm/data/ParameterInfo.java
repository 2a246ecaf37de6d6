/*
 * Pairs a parameter name with its type string, using Lombok-generated accessors.
 */
package ai.ixnevio.core.llm.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ParameterInfo {
    String paramName;
    String paramType;
}
