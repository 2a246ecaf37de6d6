/*
 * Carries the parsed argument type strings together with the formal types map the visitor ended
 * with.
 */
package ai.ixnevio.core.parser.asm.util;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SignatureUtilResultArgumentTypes {

    private List<String> argumentTypes;

    private Map<String, String> formalTypesMap;
}
