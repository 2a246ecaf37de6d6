/*
 * Holds one full test code string, with accessors and constructors from Lombok.
 */
package ai.ixnevio.core.fulltestgeneration;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClaudeSonetLLMResponse {

    String fullTestCode;
}
