/*
 * Cache entry pairing a parsed source with the file modification time recorded when it was parsed.
 */
package ai.ixnevio.core.parser.source;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ParsedSourceCodeInfo {

    private ParsedSourceCode parsedSourceCode;
    private long lastChange;
}
